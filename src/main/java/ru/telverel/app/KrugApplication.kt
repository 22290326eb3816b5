package ru.telverel.app

import android.app.Application

/**
 * Holds the one Updater of the process, which the screens share.
 */
class KrugApplication : Application() {
    lateinit var updater: Updater
        private set

    override fun onCreate() {
        super.onCreate()
        updater = Updater(this)
    }
}
