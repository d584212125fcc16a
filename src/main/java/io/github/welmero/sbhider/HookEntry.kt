/*
 * Entry point that Xposed calls for each loaded package. It routes the module's own app, the
 * system_server process and every other package to separate installers. Exceptions from any
 * installer are caught and logged under the package name, so they never propagate into the host
 * process.
 */
package io.github.welmero.sbhider

import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XC_MethodReplacement
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage

class HookEntry : IXposedHookLoadPackage {
    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        try {
            when (lpparam.packageName) {
                // In its own app process the module only fakes its active state and installs no
                // status-bar hooks.
                BuildConfig.APPLICATION_ID -> hookSelf(lpparam)
                "android" -> {
                    // hanya proses system_server
                    if (lpparam.processName == "android") SystemServerHooks.install(lpparam)
                }
                else -> AppProcessHooks.install(lpparam)
            }
        } catch (t: Throwable) {
            SbLog.e("entry:${lpparam.packageName}", t)
        }
    }

    /** Supaya isActive() di app modul sendiri return true. */
    private fun hookSelf(lpparam: XC_LoadPackage.LoadPackageParam) {
        // Looking the class up by name in lpparam.classLoader targets the copy of ModuleState the
        // app actually runs, not the module's own loaded copy.
        XposedHelpers.findAndHookMethod(
            ModuleState::class.java.name, lpparam.classLoader,
            "isActive", XC_MethodReplacement.returnConstant(true),
        )
    }
}
