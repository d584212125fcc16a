/*
 * The module's launcher screen. It shows whether the framework has loaded the module and edits the
 * "config" prefs that the hooks read through XSharedPreferences. R has no layouts or view ids, so
 * its few plain views are built in code.
 */
package io.github.welmero.sbhider

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class SettingsActivity : Activity() {

    private lateinit var targets: EditText
    private lateinit var keepCutoutPadding: CheckBox
    private lateinit var systemWatchdog: CheckBox
    private lateinit var autohideMs: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = config()
        val status = TextView(this).apply {
            text = if (ModuleState.isActive()) "Module active" else "Module not active"
        }
        targets = EditText(this).apply {
            hint = "Target packages, one per line"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            setText(prefs.getStringSet("targets", null).orEmpty().sorted().joinToString("\n"))
        }
        keepCutoutPadding = CheckBox(this).apply {
            text = "Keep cutout padding"
            isChecked = prefs.getBoolean("keep_cutout_padding", true)
        }
        systemWatchdog = CheckBox(this).apply {
            text = "Hide the bar again after a swipe"
            isChecked = prefs.getBoolean("system_watchdog", true)
        }
        autohideMs = EditText(this).apply {
            hint = "Auto-hide delay (ms)"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(prefs.getLong("autohide_ms", 3000L).toString())
        }
        val save = Button(this).apply {
            text = "Save"
            setOnClickListener { save() }
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(status, targets, keepCutoutPadding, systemWatchdog, autohideMs, save).forEach(::addView)
        }
        setContentView(ScrollView(this).apply { addView(column) })
    }

    private fun save() {
        val lines = targets.text.lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val editor = config().edit()
            .putStringSet("targets", lines)
            .putBoolean("keep_cutout_padding", keepCutoutPadding.isChecked)
            .putBoolean("system_watchdog", systemWatchdog.isChecked)
        // An empty or non-number delay stores nothing, so the hooks' default of 3000 applies.
        val delay = autohideMs.text.toString().trim().toLongOrNull()
        if (delay != null) editor.putLong("autohide_ms", delay) else editor.remove("autohide_ms")
        editor.commit()
    }

    /**
     * With the manifest's xposedsharedprefs an active framework lets MODE_WORLD_READABLE through
     * and serves the file to XSharedPreferences; without it targetSdk 34 throws SecurityException.
     */
    @Suppress("DEPRECATION")
    private fun config(): SharedPreferences = try {
        getSharedPreferences("config", MODE_WORLD_READABLE)
    } catch (_: SecurityException) {
        getSharedPreferences("config", MODE_PRIVATE)
    }
}
