package com.welsarix.collect;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165326;

        private drawable() {}
    }
}
