package ru.telverel.app

import android.app.Activity
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.android.apksig.ApkSigner
import com.android.apksig.KeyConfig
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

/** The update channel of the tests: an HttpServer on 127.0.0.1 at an ephemeral port. */
class Channel : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    val base = "http://127.0.0.1:${server.address.port}"

    fun serve(path: String, body: ByteArray, length: Long = body.size.toLong()) = server.createContext(path) {
        it.sendResponseHeaders(200, length); it.responseBody.use { out -> out.write(body) }
    }

    fun redirect(path: String, to: String) = server.createContext(path) {
        it.responseHeaders.add("Location", to); it.sendResponseHeaders(302, -1); it.close()
    }

    /** Serves the build's signed update APK and a manifest for it at /manifest.json. */
    fun update(): UpdateManifest {
        serve("/app.apk", Update.apk)
        return UpdateManifest("ru.telverel.app.demo", 6, "0.3.3-demo", "$base/app.apk",
            Update.apk.size.toLong(), UpdatePolicy.digest(Update.apk), 28).also { serve("/manifest.json", it.json().toByteArray()) }
    }

    override fun close() = server.stop(0)
}

/** The update APK that the build links with aapt, signed here with the build's test key. */
object Update {
    private val directory = File(System.getProperty("android"))
    private val keys = KeyStore.getInstance("PKCS12").apply {
        File(directory, "test.p12").inputStream().use { load(it, "testing".toCharArray()) }
    }
    val certificate = keys.getCertificate("krug") as X509Certificate
    val apk: ByteArray by lazy {
        val signed = File.createTempFile("update", ".apk")
        val signer = ApkSigner.SignerConfig.Builder("krug", KeyConfig.Jca(keys.getKey("krug", "testing".toCharArray()) as PrivateKey), listOf(certificate)).build()
        ApkSigner.Builder(listOf(signer)).setInputApk(File(directory, "update-unsigned.apk")).setOutputApk(signed)
            .setV1SigningEnabled(true).setV2SigningEnabled(true).setV3SigningEnabled(true).build().sign()
        signed.readBytes().also { signed.delete() }
    }

    /** The installed app's signer, as Android would report it, is the test key. */
    fun signInstalledApp() {
        val app = RuntimeEnvironment.getApplication()
        val info = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate.encoded))) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = info
    }
}

fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

fun Activity.views() = findViewById<View>(android.R.id.content)!!.tree()

/** The state's message on the screen. */
fun Activity.screen() = views().first { it.javaClass == TextView::class.java }.let { (it as TextView).text.toString() }

fun Activity.button(text: String) = views().first { it is Button && it.text == text }

fun Activity.click(text: String) = button(text).let { assertTrue("«$text» недоступна", it.isEnabled); it.performClick() }

fun Activity.saveChannel(address: String, localTesting: Boolean) {
    (views().first { it is EditText } as EditText).setText(address)
    (views().first { it is CheckBox } as CheckBox).isChecked = localTesting
    click("Сохранить канал")
}

/** Runs the main looper a task at a time until the screen shows [text]; returns every message seen. */
fun Activity.await(text: String): List<String> {
    val seen = mutableListOf(screen())
    val looper = shadowOf(Looper.getMainLooper())
    eventually("Экран не показал «$text»") {
        if (!looper.isIdle) { looper.runOneTask(); seen += screen() }
        seen.takeIf { text in screen() }
    }
    return seen
}

/** Waits up to 20 s for work on the updater's thread to give a value. */
fun <T : Any> eventually(failure: String, value: () -> T?): T {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        value()?.let { return it }
        check(System.currentTimeMillis() < deadline) { failure }
        Thread.sleep(5)
    }
}
