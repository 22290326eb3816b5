/*
 * Builds the launcher screen in code and ties it to the process-wide Updater. Each button calls
 * one Updater step, and the Updater pushes every UpdateState back through its listener to render.
 * render fills in the message and progress bar and enables only the buttons that fit that state.
 * The listener is set in onCreate and cleared in onDestroy, and each onResume hands the activity
 * to the Updater so it can continue.
 */
package ru.telverel.app

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * The launcher screen: the updater's state, the update channel and a button for each step.
 * Its views are built in code, as the app has no layouts.
 */
class MainActivity : Activity() {
    /**
     * This is a getter rather than a stored field, so each use reads the Updater from the
     * application object.
     */
    private val updater get() = (application as KrugApplication).updater
    private val message by lazy { TextView(this) }
    /**
     * The bar runs from 0 to 100, the range render feeds it after coercing negatives.
     */
    private val progress by lazy { ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 } }
    private val channel by lazy { EditText(this).apply { hint = "Адрес канала обновлений"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI } }
    private val localTesting by lazy { CheckBox(this).apply { text = "Локальное тестирование" } }
    private val save by lazy { button("Сохранить канал") { saveChannel() } }
    private val check by lazy { button("Проверить обновления") { updater.checkForUpdate() } }
    private val download by lazy { button("Загрузить") { updater.download() } }
    private val install by lazy { button("Установить") { updater.install(this) } }
    private val cancel by lazy { button("Отменить установку") { updater.cancelInstallation() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channel.setText(updater.channel())
        localTesting.isChecked = updater.development()
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        // The list order is the on-screen order. The tests take the message as the first view
        // whose class is exactly TextView, and the field and box as the first EditText and
        // CheckBox.
        listOf(message, progress, channel, localTesting, save, check, download, install, cancel).forEach(column::addView)
        setContentView(ScrollView(this).apply { addView(column) })
        updater.listener = ::render
    }

    override fun onResume() {
        super.onResume()
        // The activity is passed in on every resume. In the tests, an installation waiting on the
        // unknown-sources permission goes ahead from here after pause and resume.
        updater.onResume(this)
    }

    override fun onDestroy() {
        updater.listener = null
        super.onDestroy()
    }

    private fun button(text: String, action: () -> Unit) = Button(this).apply { this.text = text; setOnClickListener { action() } }

    /**
     * What configure refuses, an address or a busy updater, is shown instead of the state.
     */
    private fun saveChannel() {
        try { updater.configure(channel.text.toString(), localTesting.isChecked) }
        catch (e: IllegalArgumentException) { message.text = e.message }
        catch (e: IllegalStateException) { message.text = e.message }
    }

    private fun render(state: UpdateState) {
        message.text = state.message
        // A negative progress hides the bar. For example, -1 gives GONE, and the next line stores
        // 0 rather than -1.
        progress.visibility = if (state.progress < 0) View.GONE else View.VISIBLE
        progress.progress = state.progress.coerceAtLeast(0)
        // idle is false while the Updater is busy or an installer session is open. For example,
        // busy=false with installing=true disables every button except cancel.
        val idle = !state.busy && !state.installing
        save.isEnabled = idle
        check.isEnabled = idle
        download.isEnabled = idle && state.available != null && !state.ready
        install.isEnabled = idle && state.ready
        cancel.isEnabled = state.installing
    }
}
