/*
 * Checks an update at each stage, starting with the channel address and the manifest text. It then
 * compares against the installed version and SDK, and finally checks the downloaded file's size,
 * hash, package identity and signers. Every check throws IllegalArgumentException through require
 * or a rethrown JSONException, so the first broken rule ends the call. Only parse returns a value,
 * the checked manifest.
 */
package ru.telverel.app

import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.security.MessageDigest

/**
 * The rules an update passes, from the channel's address to the downloaded APK's signers.
 * Each refusal is an IllegalArgumentException whose message is shown on the screen.
 */
object UpdatePolicy {
    // The hosts that res/xml/debug_network_security.xml lets through in cleartext.
    private val localHosts = setOf("localhost", "127.0.0.1", "10.0.2.2")

    fun validateUrl(address: String, development: Boolean) {
        // An unparsable address becomes null and then fails the same require as a wrong scheme.
        val uri = try { URI(address) } catch (e: Exception) { null }
        val host = uri?.host
        require(host != null && (uri.scheme == "https" || uri.scheme == "http" && development && host in localHosts)) {
            "Адрес должен начинаться с https:// (http:// только для локальной проверки)"
        }
    }

    fun parse(json: String, packageName: String, development: Boolean): UpdateManifest {
        val manifest = try {
            JSONObject(json).run {
                UpdateManifest(getString("packageName"), getLong("versionCode"), getString("versionName"),
                    getString("apkUrl"), getLong("sizeBytes"), getString("sha256"), getInt("minSdk"))
            }
        } catch (e: JSONException) { throw IllegalArgumentException("Манифест обновления повреждён") }
        require(manifest.packageName == packageName) { "Обновление предназначено для другого приложения" }
        require(manifest.versionCode > 0 && manifest.sizeBytes > 0 && manifest.minSdk > 0 && manifest.versionName.isNotBlank()) {
            "Манифест обновления содержит неверные значения"
        }
        // Either letter case passes here, since verifyBytes compares ignoring case.
        require(manifest.sha256.matches(Regex("[0-9a-fA-F]{64}"))) { "Манифест обновления содержит неверный SHA-256" }
        validateUrl(manifest.apkUrl, development)
        return manifest
    }

    fun validateTarget(manifest: UpdateManifest, installedVersion: Long, sdk: Int) {
        require(manifest.versionCode > installedVersion) { "Обновление не новее установленной версии" }
        require(manifest.minSdk <= sdk) { "Обновление требует более новую версию Android" }
    }

    fun verifyBytes(file: File, manifest: UpdateManifest) {
        require(file.length() == manifest.sizeBytes) { "Размер APK не совпадает с манифестом" }
        val sha = MessageDigest.getInstance("SHA-256")
        // The file is hashed block by block rather than read into one array.
        file.forEachBlock { buffer, read -> sha.update(buffer, 0, read) }
        require(hex(sha.digest()).equals(manifest.sha256, ignoreCase = true)) { "SHA-256 APK не совпадает с манифестом" }
    }

    fun validateArchive(
        manifest: UpdateManifest, packageName: String, versionCode: Long, versionName: String,
        installedSigners: Set<String>, archiveSigners: Set<String>,
    ) {
        require(packageName == manifest.packageName && versionCode == manifest.versionCode && versionName == manifest.versionName) {
            "APK не совпадает с манифестом"
        }
        // An empty installed set is refused even when the archive's set is empty too, so two empty
        // sets never count as a match.
        require(installedSigners.isNotEmpty() && archiveSigners == installedSigners) { "APK подписан другим ключом" }
    }

    fun digest(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
