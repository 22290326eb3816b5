/*
 * Fetches an update manifest as text and downloads the APK to a file, both through one shared
 * connection helper. connection validates each URL with UpdatePolicy, makes at most four requests
 * while following redirects by hand, and returns an open connection only on HTTP 200. manifest and
 * download each disconnect that connection when they finish. download checks the received byte
 * count against the manifest's declared size and deletes the target file on any failure.
 */
package ru.telverel.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Shared connection rules for update requests: manual redirect validation,
 * no automatic decoding, and bounded manifest reads.
 */
class UpdateTransport(private val development: Boolean) {
    private fun connection(address: String): HttpURLConnection {
        var current = address
        // Four requests at most, so a chain of three redirects can still succeed; a fourth
        // redirect falls through to the exception below.
        repeat(4) {
            UpdatePolicy.validateUrl(current, development)
            val http = (URL(current).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = false
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "Krug-Android/${BuildConfig.VERSION_NAME}")
            }
            try {
                val code = http.responseCode
                if (code in setOf(301, 302, 303, 307, 308)) {
                    val location = http.getHeaderField("Location")
                        ?: throw IllegalArgumentException("Пустой адрес перенаправления")
                    // Location is resolved against the current URL so relative redirects work, and
                    // each hop is validated again at the top of the loop.
                    val next = URL(URL(current), location).toString()
                    // A redirect that starts on https must stay on https, while http to https is
                    // allowed.
                    require(!current.startsWith("https:") || next.startsWith("https:")) {
                        "Переход с HTTPS на HTTP запрещён"
                    }
                    current = next
                    http.disconnect()
                } else {
                    require(code == HttpURLConnection.HTTP_OK) { "Сервер обновлений ответил HTTP $code" }
                    return http
                }
            } catch (error: Exception) {
                // Disconnects on any failure, including a non-200 code, whereas after a normal
                // return the caller must disconnect.
                http.disconnect(); throw error
            }
        }
        throw IllegalArgumentException("Слишком много перенаправлений")
    }

    fun manifest(address: String): String {
        val http = connection(address)
        return try {
            val bytes = ByteArrayOutputStream()
            http.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    // The limit is checked before writing, so exactly 65536 bytes passes and one
                    // more byte fails.
                    require(bytes.size() + read <= 65536) { "Манифест слишком большой" }
                    bytes.write(buffer, 0, read)
                }
            }
            bytes.toString("UTF-8")
        } finally { http.disconnect() }
    }

    fun download(manifest: UpdateManifest, target: File, progress: (Int) -> Unit) {
        target.delete()
        val http = connection(manifest.apkUrl)
        try {
            val advertised = http.contentLengthLong
            // A negative length means the server sent none, so only a stated mismatch is rejected.
            require(advertised < 0 || advertised == manifest.sizeBytes) { "Размер APK на сервере изменился" }
            var read = 0L; var lastPercent = -1
            http.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before each read, so interrupting the worker thread cancels the
                        // download between chunks.
                        if (Thread.currentThread().isInterrupted) throw InterruptedException("Загрузка отменена")
                        val count = input.read(buffer); if (count < 0) break
                        read += count
                        require(read <= manifest.sizeBytes) { "APK превышает заявленный размер" }
                        output.write(buffer, 0, count)
                        // Example: 5,000,000 of 20,000,000 bytes gives 25, and progress is
                        // reported only when the whole percent changes.
                        val percent = (read * 100 / manifest.sizeBytes).toInt()
                        if (percent != lastPercent) { progress(percent); lastPercent = percent }
                    }
                    // Force file bytes to durable storage.
                    output.fd.sync()
                }
            }
            // Catches a stream that ended early; the catch then deletes the partial file.
            require(read == manifest.sizeBytes) { "Соединение оборвалось; повторите загрузку" }
        } catch (error: Exception) { target.delete(); throw error } finally { http.disconnect() }
    }
}
