package com.galnerex.raven.proto.mylibrary;

public final class R {
    public static final class string {
        public static int app_name = 2131951679;
        private string() {}
    }
    private R() {}
}
