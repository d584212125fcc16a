package io.github.welmero.sbhider;

public final class R {
    private R() {}

    /**
     * String resources
     */
    public static final class string {
        private string() {}

        /**
         * App name
         */
        public static int app_name = 0x7f020000;

        /**
         * Xposed module description
         */
        public static int xposed_desc = 0x7f020001;
    }

    /**
     * Array resources
     */
    public static final class array {
        private array() {}

        /**
         * Xposed scope
         */
        public static int xposed_scope = 0x7f010000;
    }
}
