package ru.telverel.app

import org.json.JSONObject

/**
 * The channel's manifest.json: which APK is offered, and the size and SHA-256 it must have.
 * json() writes the keys that UpdatePolicy.parse reads.
 */
data class UpdateManifest(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val minSdk: Int,
) {
    fun json(): String = JSONObject()
        .put("packageName", packageName).put("versionCode", versionCode).put("versionName", versionName)
        .put("apkUrl", apkUrl).put("sizeBytes", sizeBytes).put("sha256", sha256).put("minSdk", minSdk)
        .toString()
}
