/*
 * Stand-in for the Xposed framework API, which no registry serves: the interface the framework
 * calls in every process of a package in the module's scope.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
