/*
 * Checks what the hooks installed in a target app's process do. loadPackage installs them from the
 * "targets" prefs. Each hooked framework method is then played through XposedBridge.callHooked,
 * and its effect is read from real views, layout params, the insets controller and WindowInsets.
 * The second test covers a package that is not a target and keep_cutout_padding turned off.
 */
package io.github.welmero.sbhider

import android.app.Activity
import android.graphics.Insets
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsets.Type.displayCutout
import android.view.WindowInsets.Type.navigationBars
import android.view.WindowInsets.Type.statusBars
import android.view.WindowManager.LayoutParams
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppProcessHooksTest {

    /**
     * XposedBridge keeps hooks in a static map, so without this a test would also run the previous
     * test's hooks.
     */
    @After fun unhook() = XposedBridge.unhookAll()

    /** Plays a call of owner's declared method name, as the patched framework would run it. */
    private fun play(owner: Class<*>, name: String, target: Any, vararg args: Any?) = XposedBridge.callHooked(
        owner.declaredMethods.first { it.name == name && it.parameterCount == args.size }, target, *args)

    private fun insets(top: Int, cutout: DisplayCutout?) = WindowInsets.Builder()
        .setInsets(statusBars(), Insets.of(0, top, 0, 0)).setDisplayCutout(cutout).build()

    /**
     * A cutout whose safe inset is 80 at the top, used where the status bar inset itself is 0.
     */
    private val cutout80 = DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)

    /**
     * Plays setSystemUiVisibility(0) on a fresh view and returns the flags that stuck: 0x1004 for
     * a target, 0 otherwise.
     */
    private fun sysUiAfterPlayingZero(): Int {
        val view = View(Robolectric.buildActivity(Activity::class.java).get())
        play(View::class.java, "setSystemUiVisibility", view, 0)
        return view.systemUiVisibility
    }

    @Test fun aTargetAppKeepsTheStatusBarHidden() {
        config().edit().putStringSet("targets", setOf("com.example.app")).commit()
        loadPackage("com.example.app")
        // keep_cutout_padding is unset here, yet the line lists +cutoutPadding.
        assertEquals(listOf("SbHider: com.example.app sdk=35: +layoutParams +insetsShow +behavior +lifecycle +legacyFlags +cutoutPadding"), xposedLog())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().visible().get()
        val root = XposedHelpers.callMethod(activity.window.decorView, "getViewRootImpl")
        val main = LayoutParams(LayoutParams.TYPE_BASE_APPLICATION)
        val dialog = LayoutParams(LayoutParams.TYPE_APPLICATION)
        play(root.javaClass, "setLayoutParams", root, main, false)
        play(root.javaClass, "setLayoutParams", root, dialog, false)
        // Only the TYPE_BASE_APPLICATION window is changed; the dialog-type params keep flags 0
        // and cutout mode 0.
        assertEquals(listOf(LayoutParams.FLAG_FULLSCREEN, LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, 0, 0),
            listOf(main.flags, main.layoutInDisplayCutoutMode, dialog.flags, dialog.layoutInDisplayCutoutMode))

        val ctrl = activity.window.insetsController!!
        fun shown(type: Int) = (XposedHelpers.callMethod(ctrl, "getRequestedVisibleTypes") as Int) and type != 0
        ctrl.hide(statusBars() or navigationBars())
        // A played show of both bars leaves the status bar hidden but shows the navigation bar, so
        // only the status bar type is dropped from the request.
        play(ctrl.javaClass, "show", ctrl, statusBars() or navigationBars())
        assertEquals(listOf(false, true), listOf(shown(statusBars()), shown(navigationBars())))
        ctrl.hide(navigationBars())
        play(ctrl.javaClass, "show", ctrl, statusBars())
        assertEquals(listOf(false, false), listOf(shown(statusBars()), shown(navigationBars())))
        play(ctrl.javaClass, "setSystemBarsBehavior", ctrl, 1)
        // A played behavior of 1 comes out as 2.
        assertEquals(2, ctrl.systemBarsBehavior)

        // Each case first shows the status bar through the unhooked controller; onResume,
        // onPostCreate and focus gain hide it again, while focus loss leaves it shown.
        for ((call, hides) in listOf(listOf("onResume") to true, listOf("onPostCreate", null) to true,
            listOf("onWindowFocusChanged", true) to true, listOf("onWindowFocusChanged", false) to false)) {
            ctrl.show(statusBars())
            play(Activity::class.java, call[0] as String, activity, *call.drop(1).toTypedArray())
            assertEquals(call.toString(), !hides, shown(statusBars()))
        }

        assertEquals(0x1004, sysUiAfterPlayingZero())

        fun getInsets(insets: WindowInsets, types: Int) =
            listOf(play(WindowInsets::class.java, "getInsets", insets, types), insets.getInsets(types))
        // With a status bar inset of 0 and a cutout of 80, the played call reports the cutout's 80
        // while the direct call gives NONE.
        assertEquals(listOf(Insets.of(0, 80, 0, 0), Insets.NONE), getInsets(insets(0, cutout80), statusBars()))
        // These are left as they are: no cutout, a status bar inset already present (24), and a
        // request that includes the cutout type.
        for ((insets, types) in listOf(insets(0, null) to statusBars(), insets(24, cutout80) to statusBars(),
            insets(0, cutout80) to (statusBars() or displayCutout()))) {
            val (played, original) = getInsets(insets, types)
            assertEquals(original, played)
        }
    }

    @Test fun otherAppsAndDisabledOptionsAreLeftAlone() {
        loadPackage("com.example.app")
        config().edit().putStringSet("targets", setOf("com.other")).commit()
        loadPackage("com.example.app")
        // Covers both loads: one before any targets were saved and one with only another package
        // listed.
        assertEquals(emptyList<String>(), xposedLog())
        assertEquals(0, sysUiAfterPlayingZero())

        config().edit().putStringSet("targets", setOf("com.example.app")).putBoolean("keep_cutout_padding", false).commit()
        loadPackage("com.example.app")
        assertEquals(listOf("SbHider: com.example.app sdk=35: +layoutParams +insetsShow +behavior +lifecycle +legacyFlags"), xposedLog())
        // With the option off, the played getInsets no longer adds the cutout's 80.
        assertEquals(Insets.NONE, play(WindowInsets::class.java, "getInsets", insets(0, cutout80), statusBars()))
    }
}
