package io.github.welmero.sbhider;

/** Maven makes no BuildConfig; the one constant the module reads. */
public final class BuildConfig {
    private BuildConfig() {}

    public static final String APPLICATION_ID = "io.github.welmero.sbhider";
}
