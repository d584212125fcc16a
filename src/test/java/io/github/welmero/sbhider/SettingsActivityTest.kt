/*
 * Drives SettingsActivity under Robolectric: it presses Save and reads the result back from the
 * file through XSharedPreferences, then reopens the screen to see the stored values.
 */
package io.github.welmero.sbhider

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import de.robv.android.xposed.XSharedPreferences
import de.robv.android.xposed.XposedBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @After fun unhook() = XposedBridge.unhookAll()

    /** status, targets, keep cutout padding, watchdog, delay, save: the screen's views in order. */
    private fun open(): List<View> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The content view's first child is the ScrollView and its first child is the column; the
        // indexes used below follow the order in which the column's views were added.
        val scroll = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val column = scroll.getChildAt(0) as ViewGroup
        return (0 until column.childCount).map(column::getChildAt)
    }

    /**
     * Reads the committed file from disk, so it shows what the hooks would see, not just the
     * in-memory prefs.
     */
    private fun stored() = XSharedPreferences(BuildConfig.APPLICATION_ID, "config")

    @Test fun saveWritesTheConfigTheHooksRead() {
        val views = open()
        assertEquals("Module not active", (views[0] as TextView).text.toString())
        (views[1] as EditText).setText("com.example.one\n\n  com.example.two \n")
        (views[3] as CheckBox).performClick()
        (views[4] as EditText).setText("5000")
        // Blank lines and surrounding spaces are dropped from the targets, the watchdog box goes
        // from its default true to false, and keep cutout padding stays true.
        views[5].performClick()

        val prefs = stored()
        assertEquals(setOf("com.example.one", "com.example.two"), prefs.getStringSet("targets", null))
        assertTrue(prefs.getBoolean("keep_cutout_padding", false))
        assertFalse(prefs.getBoolean("system_watchdog", true))
        assertEquals(5000L, prefs.getLong("autohide_ms", -1L))
        loadPackage("com.example.two")
        // A package from the saved list now gets hooks installed.
        assertTrue(xposedLog().single().startsWith("SbHider: com.example.two sdk=35: +layoutParams"))
    }

    @Test fun reopeningShowsTheStoredValuesAndAnEmptyDelayStoresNone() {
        config().edit().putStringSet("targets", setOf("com.b", "com.a"))
            .putBoolean("keep_cutout_padding", false).putLong("autohide_ms", 5000L).commit()
        val views = open()
        // Though stored as a set in any order, the targets are shown sorted, one per line; the
        // unset watchdog shows its default, checked.
        assertEquals("com.a\ncom.b", (views[1] as EditText).text.toString())
        assertFalse((views[2] as CheckBox).isChecked)
        assertTrue((views[3] as CheckBox).isChecked)
        assertEquals("5000", (views[4] as EditText).text.toString())

        (views[4] as EditText).setText("")
        views[5].performClick()
        assertEquals(-1L, stored().getLong("autohide_ms", -1L))
        // The cleared delay removed the key, so reopening shows the default 3000.
        assertEquals("3000", (open()[4] as EditText).text.toString())
    }
}
