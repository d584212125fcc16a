package io.github.welmero.sbhider

import android.content.SharedPreferences
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Calls HookEntry as the framework does for one process. */
fun loadPackage(pkg: String, process: String = pkg, loader: ClassLoader? = HookEntry::class.java.classLoader) =
    HookEntry().handleLoadPackage(XC_LoadPackage.LoadPackageParam().apply {
        packageName = pkg
        processName = process
        classLoader = loader
    })

/** The lines written through XposedBridge.log. */
fun xposedLog(): List<String> = ShadowLog.getLogsForTag("Xposed").map { it.msg }

/** The module app's own "config" prefs, which the hooks read through XSharedPreferences. */
fun config(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0)
