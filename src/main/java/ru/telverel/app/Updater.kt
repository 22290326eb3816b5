/*
 * Checks a configured channel for a newer build of this app, downloads and verifies the APK, then
 * installs it through a PackageInstaller session. Each step runs on one background thread, and its
 * result is posted back to the main thread through emit, which updates state and notifies the
 * listener. SharedPreferences keep the manifest, the session id, the pending-permission flag and
 * the installer result, so init and onResume can pick up after the process restarts. Calls must go
 * in order: checkForUpdate sets state.available, download needs it and sets ready, and install
 * needs ready.
 */
package ru.telverel.app

import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.android.apksig.ApkVerifier
import java.io.File
import java.io.FileInputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors
import javax.net.ssl.SSLException

class Updater(private val app: Application) {
    /**
     * Setting a listener calls it at once with the current state, so a new observer does not wait
     * for the next emit.
     */
    var listener: ((UpdateState) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(state)
        }

    private val preferences = app.getSharedPreferences("updater", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread runs all actions in turn, and the busy and installing guards in work keep a
     * second action from being queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val directory = File(app.filesDir, "updates").apply { mkdirs() }
    /**
     * Downloads are written to partial and renamed to archive only after verify succeeds, so
     * archive never holds a file that failed the download checks.
     */
    private val partial = File(directory, "update.part")
    private val archive = File(directory, "update.apk")
    var state = UpdateState(if (channel().isBlank()) "Укажи адрес канала обновлений в настройках" else "Можно проверить обновления Круга")
        private set
    /**
     * Restored from preferences so that onResume can still resume install after the user returns
     * from system settings to a restarted process.
     */
    private var waitingPermission = preferences.getBoolean("waiting_permission", false)
    private var installing = false

    init {
        // A leftover partial file can only be an interrupted download, so it is discarded.
        partial.delete()
        val saved = preferences.getString("manifest", null)
        if (saved != null) try {
            val manifest = UpdatePolicy.parse(saved, app.packageName, development())
            // A saved manifest no newer than the installed version means the update was already
            // applied. A newer one with its archive present is offered as ready again, and
            // anything else, including a parse failure, clears the files.
            if (manifest.versionCode <= installedVersion()) {
                clearFiles()
                state = UpdateState("Круг обновлён до ${BuildConfig.VERSION_NAME}. Твои демозадачи сохранены.")
            } else if (archive.exists()) {
                state = UpdateState("Обновление ${manifest.versionName} загружено. Перед установкой проверим его снова.", available = manifest, ready = true)
            } else clearFiles()
        } catch (e: Exception) { clearFiles() } else archive.delete()
        // The stored installer result is consumed first, which also removes the session id, so
        // reconcileSession then has no stale session to report.
        consumeInstallerResult()
        reconcileSession()
    }

    /**
     * Development mode is honoured only in debug builds, whatever the stored flag says.
     */
    fun development(): Boolean = BuildConfig.DEBUG && preferences.getBoolean("development", false)
    fun channel(): String = preferences.getString("channel", BuildConfig.DEFAULT_UPDATE_CHANNEL).orEmpty()

    fun configure(address: String, localTesting: Boolean) {
        // Throws IllegalStateException while a download or install is in progress, because
        // clearFiles below would delete the files in use.
        check(!state.busy && !installing) { "Сначала дождись завершения обновления" }
        val insecure = BuildConfig.DEBUG && localTesting
        // A blank address is allowed and switches updates off, so only non-blank addresses are
        // validated.
        if (address.isNotBlank()) UpdatePolicy.validateUrl(address, insecure)
        preferences.edit().putString("channel", address.trim()).putBoolean("development", insecure).apply()
        // Drops any manifest or APK that came from the previous channel.
        clearFiles()
        emit(UpdateState(if (address.isBlank()) "Канал обновлений не настроен" else "Канал сохранён. Можно проверить обновления."))
    }

    private fun emit(value: UpdateState) { state = value; listener?.invoke(value) }

    /**
     * Returns without doing anything if another action is running. Progress is -1 whenever no
     * percentage is known.
     */
    private fun work(message: String, action: () -> Unit) {
        if (state.busy || installing) return
        emit(state.copy(message, busy = true, progress = -1))
        executor.execute {
            // A failed action loses its partial download, and the current state is kept apart from
            // a retry message and the cleared busy flag.
            try { action() } catch (e: Exception) { partial.delete(); handler.post {
                emit(state.copy("Не получилось: ${friendlyError(e)}. Можно повторить.", busy = false, progress = -1))
            } }
        }
    }

    fun checkForUpdate() {
        val url = channel()
        if (url.isBlank()) return emit(UpdateState("Сначала укажи адрес канала в настройках"))
        work("Проверяем обновления…") {
            val manifest = UpdatePolicy.parse(UpdateTransport(development()).manifest(url), app.packageName, development())
            if (manifest.versionCode <= installedVersion()) handler.post { emit(UpdateState("Установлена актуальная версия ${BuildConfig.VERSION_NAME}")) }
            else {
                UpdatePolicy.validateTarget(manifest, installedVersion(), Build.VERSION.SDK_INT)
                // Size shown in MiB with one decimal; for example 15,728,640 bytes gives "15.0".
                handler.post { emit(UpdateState("Доступна ${manifest.versionName} · ${"%.1f".format(manifest.sizeBytes / 1_048_576.0)} МБ", available = manifest)) }
            }
        }
    }

    fun download() {
        val manifest = state.available ?: return
        work("Загружаем обновление…") {
            UpdatePolicy.validateTarget(manifest, installedVersion(), Build.VERSION.SDK_INT)
            // Requires strictly more than twice the APK size plus 4 MiB. For a 20 MiB APK that is
            // more than 46,137,344 bytes of usable space.
            if (directory.usableSpace <= manifest.sizeBytes * 2 + 4L * 1024 * 1024) throw IllegalArgumentException("Недостаточно свободного места")
            UpdateTransport(development()).download(manifest, partial) { percent -> handler.post {
                emit(state.copy("Загрузка · $percent%", progress = percent))
            } }
            handler.post { emit(state.copy("Проверяем целостность и подпись APK…", progress = -1)) }
            // Verification runs on the partial file, so a failure leaves no archive behind.
            verify(partial, manifest)
            // The old archive is removed first, since renameTo may fail when the target exists.
            archive.delete()
            if (!partial.renameTo(archive)) throw IllegalArgumentException("Не удалось сохранить APK")
            // commit() is synchronous, so the manifest is stored before ready is announced; init
            // depends on the manifest and the archive being present together.
            preferences.edit().putString("manifest", manifest.json()).commit()
            handler.post { emit(UpdateState("${manifest.versionName} готова к установке.", available = manifest, ready = true)) }
        }
    }

    private fun installedVersion(): Long = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode

    private fun verify(file: File, manifest: UpdateManifest) {
        // Checks run from cheapest to costliest: manifest target, file bytes against the manifest,
        // the APK signature, then package identity and signers.
        UpdatePolicy.validateTarget(manifest, installedVersion(), Build.VERSION.SDK_INT)
        UpdatePolicy.verifyBytes(file, manifest)
        val result = ApkVerifier.Builder(file)
            .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT)
            .setMaxCheckedPlatformVersion(Build.VERSION.SDK_INT).build().verify()
        if (!result.isVerified) throw IllegalArgumentException("Криптографическая проверка подписи APK не пройдена")
        val manager = app.packageManager
        val installed = manager.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val archiveInfo = manager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: throw IllegalArgumentException("Файл не является устанавливаемым APK")
        // Signer digests of the installed app are compared with those of the downloaded APK
        UpdatePolicy.validateArchive(
            manifest, archiveInfo.packageName, archiveInfo.longVersionCode, archiveInfo.versionName.orEmpty(),
            installed.signingInfo?.apkContentsSigners?.mapTo(HashSet()) { UpdatePolicy.digest(it.toByteArray()) }.orEmpty(),
            result.signerCertificates.mapTo(HashSet()) { UpdatePolicy.digest(it.encoded) },
        )
        // A missing applicationInfo falls back to Int.MAX_VALUE, so such an APK is rejected.
        if ((archiveInfo.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) > Build.VERSION.SDK_INT)
            throw IllegalArgumentException("APK требует более новую версию Android")
    }

    fun install(activity: Activity) {
        if (!state.ready || state.busy || installing) return
        if (!app.packageManager.canRequestPackageInstalls()) {
            // The flag is persisted so that onResume retries install once the user returns from
            // the settings screen.
            waitingPermission = true
            preferences.edit().putBoolean("waiting_permission", true).apply()
            emit(state.copy("Разреши установку обновлений из Круга и вернись сюда"))
            try { activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))) }
            catch (e: Exception) {
                // If the settings screen cannot be opened, the flag is reverted and the user is
                // told how to reach the setting by hand.
                waitingPermission = false
                preferences.edit().remove("waiting_permission").apply()
                emit(state.copy("Открой настройки Android → приложения → Круг → установка неизвестных приложений"))
            }
            return
        }
        val manifest = state.available ?: return
        work("Повторно проверяем APK перед установкой…") {
            // The archive may have been on disk for a long time, so it is verified again. On
            // failure the files are dropped and the action returns normally, so this specific
            // message is shown instead of the generic one from work.
            try { verify(archive, manifest) } catch (e: Exception) {
                clearFiles()
                handler.post { emit(UpdateState("APK не прошёл проверку: ${friendlyError(e)}. Проверь обновления снова.")) }
                return@work
            }
            val installer = app.packageManager.packageInstaller
            val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(app.packageName); setSize(archive.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val force = BuildConfig.DEBUG && preferences.getBoolean("force_confirmation", false)
                    // On Android 12+ no user confirmation is requested unless a debug build sets
                    // the force flag.
                    setRequireUserAction(if (force) PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                        else PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            // The session is created outside the try, so every failure after this point can
            // abandon it.
            val sessionId = installer.createSession(parameters)
            try {
                installer.openSession(sessionId).use { session ->
                    FileInputStream(archive).use { input -> session.openWrite("base.apk", 0, archive.length()).use { output ->
                        input.copyTo(output); session.fsync(output)
                    } }
                    // The session id goes into both the data URI and the PendingIntent request
                    // code, which keeps the callbacks of different sessions apart.
                    val callback = Intent(app, InstallResultActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse("krug-update://session/$sessionId"))
                    // Mutable so the installer can attach its status extras
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    // On Android 15+ this lets the PendingIntent creator's privilege start the
                    // result activity from the background.
                    val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
                        ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle() else null
                    val result = PendingIntent.getActivity(app, sessionId, callback, flags, options)
                    // Written synchronously before commit, so expectsSession recognises the result
                    // even if it arrives after a restart.
                    preferences.edit().putInt("session", sessionId).commit()
                    handler.post {
                        installing = true
                        // busy is cleared, while installing keeps work and install blocked until a
                        // result or cancellation arrives.
                        emit(state.copy("Устанавливаем обновление… Android может запросить подтверждение.", busy = false, installing = true))
                    }
                    session.commit(result.intentSender)
                }
            } catch (e: Exception) {
                // The session is abandoned and forgotten, and the exception is rethrown so that
                // work reports the failure.
                installer.abandonSession(sessionId)
                preferences.edit().remove("session").apply()
                handler.post { installing = false; emit(state.copy(installing = false)) }
                throw e
            }
        }
    }

    fun onResume(activity: Activity) {
        // A result recorded while paused is applied first, then any remaining session is checked
        // with the installer.
        consumeInstallerResult()
        reconcileSession()
        if (!waitingPermission) return
        waitingPermission = false
        preferences.edit().remove("waiting_permission").apply()
        if (app.packageManager.canRequestPackageInstalls()) install(activity)
        else emit(state.copy("Разрешение не выдано. APK сохранён; установку можно повторить."))
    }

    /**
     * -1 is the stored default, so with no session saved no id matches.
     */
    fun expectsSession(sessionId: Int): Boolean = sessionId >= 0 && preferences.getInt("session", -1) == sessionId

    fun installerResult(sessionId: Int, message: String) {
        if (!expectsSession(sessionId)) return
        // The result goes through the persisted key, so init and onResume share one consuming
        // path.
        preferences.edit().putString("installer_result", message).apply()
        consumeInstallerResult()
    }

    fun cancelInstallation() {
        val sessionId = preferences.getInt("session", -1)
        if (sessionId >= 0) {
            try {
                app.packageManager.packageInstaller.abandonSession(sessionId)
            } catch (e: Exception) {
                emit(state.copy("Android уже завершает установку. Дождись результата и открой Круг снова."))
                return
            }
            preferences.edit().remove("session").apply()
        }
        installing = false
        emit(state.copy("Попытка установки отменена. Можно запустить её заново.", busy = false, installing = false))
    }

    private fun reconcileSession() {
        val sessionId = preferences.getInt("session", -1)
        if (sessionId < 0) return
        // No session info means the session has finished or was abandoned, so the id is dropped.
        if (app.packageManager.packageInstaller.getSessionInfo(sessionId) == null) {
            preferences.edit().remove("session").apply()
            installing = false
            if (state.ready) emit(state.copy("Предыдущая установка завершилась. Если версия не изменилась, попробуй снова.", busy = false, installing = false))
        } else {
            installing = true
            emit(state.copy("Android обрабатывает установку. Если окно закрыто, можно отменить попытку и повторить.", busy = false, installing = true))
        }
    }

    private fun consumeInstallerResult() {
        val result = preferences.getString("installer_result", null) ?: return
        preferences.edit().remove("installer_result").remove("session").apply()
        // The installer's message replaces the state message and clears both busy and installing.
        installing = false; emit(state.copy(result, busy = false, installing = false))
    }
    private fun clearFiles() {
        // Clears files and persisted keys only. The in-memory state is left for the caller to
        // replace.
        waitingPermission = false; partial.delete(); archive.delete()
        preferences.edit().remove("manifest").remove("session").remove("waiting_permission").apply()
    }
    private fun friendlyError(error: Exception): String = when (error) {
        is UnknownHostException -> "сервер недоступен; проверь адрес и соединение"
        is SocketTimeoutException -> "сервер не ответил вовремя"
        is SSLException -> "не удалось проверить защищённое соединение с сервером"
        else -> error.message?.take(220) ?: "ошибка загрузки"
    }
}
