/*
 * Checks HookEntry.handleLoadPackage process by process, and the before/after hook builders,
 * reading the results from the Xposed log tag.
 */
package io.github.welmero.sbhider

import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HookEntryTest {

    @After fun unhook() = XposedBridge.unhookAll()

    @Test fun ownPackageReportsActiveOnlyThroughTheHook() {
        loadPackage(BuildConfig.APPLICATION_ID)
        val isActive = ModuleState::class.java.getDeclaredMethod("isActive")
        assertEquals(true, XposedBridge.callHooked(isActive, ModuleState))
        // The played call answers true through the hook, while a direct call still runs the body
        // and answers false.
        assertFalse(ModuleState.isActive())
        assertEquals(emptyList<String>(), xposedLog())
    }

    @Test fun systemServerIsHookedOnlyInProcessAndroid() {
        // Package android in a process other than "android" gets no system_server hooks and logs
        // nothing.
        loadPackage("android", "android:ui")
        assertEquals(emptyList<String>(), xposedLog())
        loadPackage("android")
        assertTrue(xposedLog().single(), xposedLog().single().matches(Regex("SbHider: system: sdk=35 hide=\\w+ showTransient=1")))
    }

    @Test fun aThrowingInstallerIsLoggedUnderItsPackage() {
        // The platform class loader makes the installer throw; the error is logged under the tag
        // "entry:" followed by the package.
        loadPackage(BuildConfig.APPLICATION_ID, loader = ClassLoader.getPlatformClassLoader())
        assertTrue(xposedLog().single().startsWith("SbHider: E/entry:${BuildConfig.APPLICATION_ID}: "))
    }

    @Test fun hookBuildersRunTheirBlockInItsPhaseAndLogAThrow() {
        val list = ArrayList<String>()
        val seen = mutableListOf<String>()
        XposedHelpers.findAndHookMethod(ArrayList::class.java, "add", Any::class.java,
            before("tagBefore") { seen += "before size=${list.size}"; error("boom") })
        XposedHelpers.findAndHookMethod(ArrayList::class.java, "add", Any::class.java,
            after("tagAfter") { seen += "after result=${it.result} size=${list.size}" })
        val add = ArrayList::class.java.getDeclaredMethod("add", Any::class.java)
        // The before block throws, yet add still runs and returns true; the throw is logged under
        // its tag, and the after block sees the added element.
        assertEquals(true, XposedBridge.callHooked(add, list, "x"))
        assertEquals(listOf("before size=0", "after result=true size=1"), seen)
        assertTrue(xposedLog().single().startsWith("SbHider: E/tagBefore: java.lang.IllegalStateException: boom"))
    }
}
