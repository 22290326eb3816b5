/*
 * Drives the app end to end under Robolectric through the launcher screen, using a local HTTP
 * Channel as the update server and an APK signed with the test key. Each test walks one user job
 * by clicking buttons and stepping the main looper until the expected message shows. Installer
 * results are fed in by starting InstallResultActivity with hand-built intents. Every test gets a
 * fresh launcher activity and channel, and the channel is stopped afterwards.
 */
package ru.telverel.app

import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** One test a job of ../shared/JOBS.md, run from the launcher screen as a user would. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication() as KrugApplication
    private val channel = Channel()
    /**
     * setup() runs create, start and resume, so the Updater listener is already set before any
     * step.
     */
    private val launcher: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    private val screen = launcher.get()
    /**
     * This is where the downloaded APK is expected to land; job4 compares its bytes and job8
     * checks that it has been deleted.
     */
    private val archive = File(app.filesDir, "updates/update.apk")

    @After fun close() = channel.close()

    private fun permission(granted: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(granted)

    /** Jobs 3 and 4: a checked and downloaded update, ready to install. */
    private fun ready(): List<String> {
        // validateArchive needs a non-empty installed signer set equal to the archive's, so the
        // installed app gets the same certificate that signs the APK.
        Update.signInstalledApp()
        channel.update()
        // Local testing must be on, because the channel is plain http on 127.0.0.1.
        screen.saveChannel("${channel.base}/manifest.json", localTesting = true)
        screen.click("Проверить обновления"); screen.await("Доступна")
        screen.click("Загрузить")
        return screen.await("готова к установке")
    }

    /** Job 5 with the permission granted; returns the installer session's id. */
    private fun installing(): Int {
        permission(true)
        screen.click("Установить")
        return committed()
    }

    /** The session's id, once its commit has started InstallResultActivity through the PendingIntent. */
    private fun committed(): Int {
        screen.await("Устанавливаем обновление…")
        // The result is polled because the commit runs off the main thread, and
        // nextStartedActivity stays null until the PendingIntent fires.
        val result = eventually("Сессия установки не отправлена") { shadowOf(app).nextStartedActivity }
        assertEquals(InstallResultActivity::class.java.name, result.component?.className)
        // The session id is the last path segment of the result intent's data, the same place
        // InstallResultActivity reads it from.
        return result.data!!.lastPathSegment!!.toInt()
    }

    private fun result(sessionId: Int, status: Int, extras: Intent.() -> Unit = {}) {
        val intent = Intent(app, InstallResultActivity::class.java).setData(Uri.parse("krug-update://session/$sessionId"))
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras)
        // The activity must have finished in onCreate, whatever the status.
        assertTrue(Robolectric.buildActivity(InstallResultActivity::class.java, intent).setup().get().isFinishing)
    }

    @Test fun job1StartShowsTheUpdaterState() {
        assertEquals(MainActivity::class.java.name, screen.intent.component?.className)
        assertEquals("Можно проверить обновления Круга", screen.screen())
        assertEquals(app.updater.state.message, screen.screen())
    }

    @Test fun job2SetsTheChannel() {
        val local = "http://127.0.0.1:8080/manifest.json"
        screen.saveChannel(local, localTesting = true)
        assertEquals("Канал сохранён. Можно проверить обновления.", screen.screen())
        // A non-local http host is refused without local testing, and the next steps show that the
        // saved channel stays the local one.
        screen.saveChannel("http://updates.example/manifest.json", localTesting = false)
        assertTrue(screen.screen(), screen.screen().startsWith("Адрес должен начинаться с https://"))
        screen.saveChannel("не адрес", localTesting = true)
        assertTrue(screen.screen().startsWith("Адрес должен начинаться с https://"))
        assertEquals(local, app.updater.channel())
        // A blank address yields the unconfigured-channel message rather than the https refusal.
        screen.saveChannel(" ", localTesting = false)
        assertEquals("Канал обновлений не настроен", screen.screen())
    }

    @Test fun job3ChecksForUpdates() {
        val manifest = channel.update()
        // The manifest is reached only through a 302 from /start, so the check must follow
        // redirects.
        channel.redirect("/start", "/manifest.json")
        screen.saveChannel("${channel.base}/start", localTesting = true)
        screen.click("Проверить обновления")
        screen.await("Доступна 0.3.3-demo · 0.0 МБ")
        assertTrue(screen.button("Загрузить").isEnabled)

        // A manifest with versionCode 5 is not newer than the installed build, which leads to the
        // up-to-date message.
        channel.serve("/current.json", manifest.copy(versionCode = 5).json().toByteArray())
        screen.saveChannel("${channel.base}/current.json", localTesting = true)
        screen.click("Проверить обновления")
        screen.await("Установлена актуальная версия 0.3.2-demo")
        screen.saveChannel("${channel.base}/missing.json", localTesting = true)
        screen.click("Проверить обновления")
        screen.await("Не получилось: Сервер обновлений ответил HTTP 404. Можно повторить.")
    }

    @Test fun job4DownloadsAndVerifies() {
        val seen = ready()
        assertTrue(seen.toString(), "Загрузка · 100%" in seen)
        assertEquals("0.3.3-demo готова к установке.", screen.screen())
        assertTrue(Update.apk.contentEquals(archive.readBytes()))
        assertTrue(screen.button("Установить").isEnabled)
    }

    @Test fun job5InstallsAfterThePermission() {
        ready()
        // With the permission denied, the install button opens the unknown-sources settings for
        // this package instead of installing.
        permission(false)
        screen.click("Установить")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.telverel.app.demo", settings.dataString)
        assertEquals("Разреши установку обновлений из Круга и вернись сюда", screen.screen())
        permission(true)
        // Pausing and resuming reaches Updater.onResume, and the install then goes on to commit
        // now that the permission is granted.
        launcher.pause().resume()
        val sessionId = committed()
        assertTrue(app.packageManager.packageInstaller.getSessionInfo(sessionId) != null)
        assertTrue(screen.button("Отменить установку").isEnabled)
        assertFalse(screen.button("Установить").isEnabled)
    }

    @Test fun job6ShowsTheInstallerResult() {
        ready()
        var sessionId = installing()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action result must start the confirmation intent it carries.
        result(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // A result for any other session id is ignored, so the screen still shows the installing
        // message.
        result(sessionId + 1, PackageInstaller.STATUS_SUCCESS)
        assertTrue(screen.screen().startsWith("Устанавливаем обновление…"))
        // A failure shows the installer's own message and re-enables the install button for a
        // retry.
        result(sessionId, PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_ABORTED") }
        assertEquals("Установка не удалась: INSTALL_FAILED_ABORTED. Можно повторить.", screen.screen())
        assertTrue(screen.button("Установить").isEnabled)

        sessionId = installing()
        result(sessionId, PackageInstaller.STATUS_SUCCESS)
        assertEquals("Обновление установлено.", screen.screen())
        assertFalse(screen.button("Отменить установку").isEnabled)
    }

    @Test fun job7CancelsTheInstallation() {
        ready()
        val sessionId = installing()
        screen.click("Отменить установку")
        assertEquals("Попытка установки отменена. Можно запустить её заново.", screen.screen())
        assertNull(app.packageManager.packageInstaller.getSessionInfo(sessionId))
        assertTrue(screen.button("Установить").isEnabled)
    }

    @Test fun job8RestartKeepsWhatItShould() {
        ready()
        // A new Updater over the same files stands in for a restart. It finds the download and
        // reports it as ready, while saying it will verify it again.
        assertEquals("Обновление 0.3.3-demo загружено. Перед установкой проверим его снова.", Updater(app).state.message)
        assertTrue(Updater(app).state.ready)

        val sessionId = installing()
        Updater(app).state.let { assertTrue(it.installing); assertTrue(it.message.startsWith("Android обрабатывает установку")) }
        app.packageManager.packageInstaller.abandonSession(sessionId)

        // Raising the installed versionCode to the manifest's 6 stands for the update having been
        // installed. A fresh Updater then reports the new version, and the archive file is gone.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 6
        assertEquals("Круг обновлён до 0.3.2-demo. Твои демозадачи сохранены.", Updater(app).state.message)
        assertFalse(archive.exists())
    }
}
