package com.android.eldbox_api;

/**
 * Resource constants for the host application.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131951679;

        private string() {}
    }
}
