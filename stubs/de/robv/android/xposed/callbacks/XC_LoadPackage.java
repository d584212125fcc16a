/*
 * Stand-in for the Xposed framework API, which no registry serves: what the framework hands to
 * handleLoadPackage about the package being loaded.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
