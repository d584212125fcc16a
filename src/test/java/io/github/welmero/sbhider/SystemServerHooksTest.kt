/*
 * Checks the system_server watchdog that hides a swiped status bar again. Each test installs the
 * hooks for package android, builds an InsetsPolicy, plays a swipe and advances the clock of the
 * sbhider-autohide looper. The cases cover the delay, its clamping and fallback, a later swipe, a
 * change of focus and the options that turn it off.
 */
package io.github.welmero.sbhider

import android.content.SharedPreferences
import android.view.InsetsState
import android.view.WindowInsets.Type.statusBars
import android.view.WindowManager.LayoutParams
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * A swipe is a played showTransient on android-all's InsetsPolicy, allocated without its
 * constructor. Its hideTransient clears mShowingTransientTypes, which is what these tests read,
 * before it reaches system_server parts that the allocated objects lack (logged under system.fire).
 */
@RunWith(RobolectricTestRunner::class)
class SystemServerHooksTest {

    private val target = "com.example.app"

    /**
     * Config edits that a test makes after this still change the outcome, so the hooks read the
     * config after install.
     */
    @Before fun install() {
        config().edit().putStringSet("targets", setOf(target)).commit()
        loadPackage("android")
    }

    @After fun unhook() = XposedBridge.unhookAll()

    private val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)

    /**
     * allocateInstance skips every constructor, so fields not listed keep null or 0.
     */
    private fun make(name: String, vararg fields: Pair<String, Any?>): Any {
        val obj = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
            .invoke(unsafe, Class.forName("com.android.server.wm.$name"))
        for ((field, value) in fields) set(obj, field, value)
        return obj
    }

    private fun set(obj: Any, field: String, value: Any?) {
        var owner: Class<*> = obj.javaClass
        // Walks up to the class that declares the field; a name that no class declares ends in a
        // NullPointerException once the walk passes Object.
        while (owner.declaredFields.none { it.name == field }) owner = owner.superclass
        owner.getDeclaredField(field).apply { isAccessible = true }.set(obj, value)
    }

    private fun window(pkg: String) = make("WindowState", "mAttrs" to LayoutParams().apply { packageName = pkg })

    /** A policy showing the status bar transiently while pkg has focus, after a played swipe. */
    private fun swipedPolicy(pkg: String = target) = make("InsetsPolicy",
        "mStateController" to make("InsetsStateController", "mState" to InsetsState()),
        "mShowingTransientTypes" to statusBars(),
        "mDisplayContent" to make("DisplayContent", "mCurrentFocus" to window(pkg),
            "mWmService" to make("WindowManagerService", "mGlobalLock" to make("WindowManagerGlobalLock"))),
    ).also(::swipe)

    private fun swipe(policy: Any) = XposedBridge.callHooked(
        policy.javaClass.declaredMethods.first { it.name == "showTransient" }, policy, statusBars(), true)

    /** Moves Robolectric's clock on the watchdog's looper, then tells whether the bar was hidden. */
    private fun hiddenAfter(policy: Any, ms: Long): Boolean {
        // idleFor adds to the looper's clock, so calls add up: 2999 then 1 reach 3000.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "sbhider-autohide" }
            .forEach { shadowOf(it).idleFor(Duration.ofMillis(ms)) }
        return XposedHelpers.getObjectField(policy, "mShowingTransientTypes") == 0
    }

    @Test fun aSwipedBarIsHiddenAgainAfterTheDelay() {
        config().edit().putLong("autohide_ms", 3000).commit()
        val policy = swipedPolicy()
        assertEquals(listOf(false, true), listOf(hiddenAfter(policy, 2999), hiddenAfter(policy, 1)))
    }

    @Test fun theDelayIsClampedAndFallsBackTo3000() {
        // 500 is raised so the hide comes at 1000, 15000 is cut to 10000, and a string value falls
        // back to 3000.
        for ((stored, wait) in listOf<Pair<Any, Long>>(500L to 1000, 15000L to 10000, "soon" to 3000)) {
            config().edit().apply { if (stored is Long) putLong("autohide_ms", stored) else putString("autohide_ms", "$stored") }.commit()
            val policy = swipedPolicy()
            assertEquals("$stored", listOf(false, true), listOf(hiddenAfter(policy, wait - 1), hiddenAfter(policy, 1)))
        }
    }

    @Test fun aLaterSwipeReplacesTheHideAndAFocusChangeWithholdsIt() {
        val policy = swipedPolicy()
        assertFalse(hiddenAfter(policy, 2000))
        swipe(policy)
        // A second swipe comes after 2000 ms. 2999 ms later (4999 in all), the first hide, due at
        // 3000, has not run, so it was replaced; the bar goes at 3000 after the second swipe.
        assertEquals(listOf(false, true), listOf(hiddenAfter(policy, 2999), hiddenAfter(policy, 1)))

        val moved = swipedPolicy()
        set(XposedHelpers.getObjectField(moved, "mDisplayContent"), "mCurrentFocus", window("com.other"))
        // Focus moved to a package that is not a target, so the bar is still shown after 10000 ms.
        assertFalse(hiddenAfter(moved, 10000))
    }

    @Test fun nothingIsScheduledWhenOffOrNotATarget() {
        for (edit in listOf<(SharedPreferences.Editor) -> Unit>({ it.putBoolean("system_watchdog", false) },
            { it.remove("targets") }, { it.putStringSet("targets", setOf("com.other")) })) {
            // Each case starts from a cleared config with only the target listed, then applies one
            // edit: watchdog off, targets removed, or another package listed.
            config().edit().clear().putStringSet("targets", setOf(target)).also(edit).commit()
            assertFalse(hiddenAfter(swipedPolicy(), 10000))
        }
    }
}
