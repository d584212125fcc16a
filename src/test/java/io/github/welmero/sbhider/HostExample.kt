/*
 * The start: plays the Xposed framework's part under Robolectric. It reads xposed_init, creates the
 * class it names and loads the module's own package, system_server and a picked app, printing the
 * log lines each call produced. Run with: mvn -B test -Dtest=HostExample
 */
package io.github.welmero.sbhider

import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test fun playTheFramework() {
        val app = RuntimeEnvironment.getApplication()
        val entryName = app.assets.open("xposed_init").bufferedReader().readLine().trim()
        val entry = Class.forName(entryName).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
        println("xposed_init: $entryName")
        // The module's app stores its config before the hooked processes start.
        config().edit().putStringSet("targets", setOf("com.example.reader")).commit()

        fun load(pkg: String, process: String) {
            ShadowLog.clear()
            entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam().also {
                it.packageName = pkg
                it.processName = process
                it.classLoader = entry.javaClass.classLoader
            })
            println("load $pkg ($process):")
            xposedLog().forEach { println("  $it") }
        }
        load(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID)
        val isActive = ModuleState::class.java.getDeclaredMethod("isActive")
        println("  ModuleState.isActive() played through the framework: ${XposedBridge.callHooked(isActive, ModuleState)}")
        load("android", "android")
        load("com.example.reader", "com.example.reader")
        load("com.example.other", "com.example.other")
    }
}
