/*
 * Tests UpdatePolicy and UpdateTransport directly, checking each refusal by its exact message
 * through refused. The fixture is a temporary copy of the signed test APK with a matching manifest
 * whose SHA-256 is uppercase, so the case-insensitive compare is exercised too. Copies of that
 * manifest with one field changed then break one rule at a time.
 */
package ru.telverel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules that checking and downloading rest on, each refusal a path of its own. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val packageName = "ru.telverel.app.demo"
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(Update.apk); deleteOnExit() }
    private val manifest = UpdateManifest(packageName, 6, "0.3.3-demo", "https://updates.example/app.apk",
        apk.length(), UpdatePolicy.digest(Update.apk).uppercase(), 28)

    /**
     * The assertion fails unless the block throws IllegalArgumentException with exactly this
     * message.
     */
    private fun refused(message: String, rule: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { rule() }.message)

    @Test fun policyRefusesWhatIsNotThisAppsUpdate() {
        val url = "Адрес должен начинаться с https:// (http:// только для локальной проверки)"
        refused(url) { UpdatePolicy.validateUrl("http://127.0.0.1/manifest.json", development = false) }
        refused(url) { UpdatePolicy.validateUrl("http://updates.example/manifest.json", development = true) }
        // Nothing stands between the slashes, so URI.host is null.
        refused(url) { UpdatePolicy.validateUrl("https:///manifest.json", development = false) }
        // json() and parse round-trip to an equal data class.
        assertEquals(manifest, UpdatePolicy.parse(manifest.json(), packageName, development = false))
        refused("Обновление предназначено для другого приложения") { UpdatePolicy.parse(manifest.json(), "ru.other", false) }
        // A manifest with missing keys fails while reading the JSON, before any require runs.
        refused("Манифест обновления повреждён") { UpdatePolicy.parse("{\"packageName\": \"$packageName\"}", packageName, false) }
        refused("Манифест обновления содержит неверный SHA-256") { UpdatePolicy.parse(manifest.copy(sha256 = "ab").json(), packageName, false) }
        // An installed versionCode equal to the manifest's 6 is not older, so the update is
        // refused.
        refused("Обновление не новее установленной версии") { UpdatePolicy.validateTarget(manifest, 6, 35) }
        // SDK 27 is below the manifest's minSdk of 28.
        refused("Обновление требует более новую версию Android") { UpdatePolicy.validateTarget(manifest, 5, 27) }
        UpdatePolicy.verifyBytes(apk, manifest)
        refused("SHA-256 APK не совпадает с манифестом") { UpdatePolicy.verifyBytes(apk, manifest.copy(sha256 = "0".repeat(64))) }
        refused("Размер APK не совпадает с манифестом") { UpdatePolicy.verifyBytes(apk, manifest.copy(sizeBytes = 1)) }
        val signer = setOf(UpdatePolicy.digest(Update.certificate.encoded))
        UpdatePolicy.validateArchive(manifest, packageName, 6, "0.3.3-demo", signer, signer)
        refused("APK подписан другим ключом") { UpdatePolicy.validateArchive(manifest, packageName, 6, "0.3.3-demo", signer, setOf("другой")) }
        // Two empty signer sets are equal, yet they are still refused.
        refused("APK подписан другим ключом") { UpdatePolicy.validateArchive(manifest, packageName, 6, "0.3.3-demo", emptySet(), emptySet()) }
        // A single differing field, versionCode 5 against 6, is enough to fail.
        refused("APK не совпадает с манифестом") { UpdatePolicy.validateArchive(manifest, packageName, 5, "0.3.3-demo", signer, signer) }
    }

    @Test fun transportBoundsRedirectsAndSizes() = Channel().use { channel ->
        val transport = UpdateTransport(development = true)
        channel.serve("/manifest.json", "{}".toByteArray())
        (1..4).forEach { channel.redirect("/hop$it", if (it == 1) "/manifest.json" else "/hop${it - 1}") }
        assertEquals("{}", transport.manifest("${channel.base}/hop3"))
        refused("Слишком много перенаправлений") { transport.manifest("${channel.base}/hop4") }
        // 65536 bytes are returned in full and one byte more is refused, so the manifest limit is
        // exactly 65536.
        channel.serve("/limit.json", ByteArray(65536) { ' '.code.toByte() })
        assertEquals(65536, transport.manifest("${channel.base}/limit.json").length)
        channel.serve("/large.json", ByteArray(65537) { ' '.code.toByte() })
        refused("Манифест слишком большой") { transport.manifest("${channel.base}/large.json") }

        val target = File.createTempFile("update", ".part")
        // A length of 0 makes HttpServer use chunked encoding, so only 100 bytes arrive while the
        // manifest promises the full size.
        channel.serve("/short.apk", Update.apk.copyOf(100), length = 0)
        refused("Соединение оборвалось; повторите загрузку") {
            transport.download(manifest.copy(apkUrl = "${channel.base}/short.apk"), target) {}
        }
        // A broken download leaves no partial file behind.
        assertFalse(target.exists())
    }
}
