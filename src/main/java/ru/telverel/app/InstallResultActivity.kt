/*
 * Receives the installer's status for one session and acts only when the shared Updater is waiting
 * for that session id. It either starts the confirmation screen Android supplies or reports
 * success or failure to the Updater. In every case the activity finishes at once.
 */
package ru.telverel.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle

/**
 * Started by the installer session's PendingIntent (data krug-update://session/<id>): asks for the
 * user's confirmation when Android needs it, else hands the outcome to the Updater.
 */
class InstallResultActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val updater = (application as KrugApplication).updater
        // A missing or non-numeric last path segment becomes -1, which still goes through
        // expectsSession like any other id.
        val sessionId = intent.data?.lastPathSegment?.toIntOrNull() ?: -1
        if (updater.expectsSession(sessionId)) {
            // A missing status defaults to STATUS_FAILURE. Without EXTRA_STATUS_MESSAGE, the
            // failure text then shows the numeric code.
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION ->
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let(::startActivity)
                PackageInstaller.STATUS_SUCCESS -> updater.installerResult(sessionId, "Обновление установлено.")
                else -> updater.installerResult(sessionId,
                    "Установка не удалась: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "код $status"}. Можно повторить.")
            }
        }
        finish()
    }
}
