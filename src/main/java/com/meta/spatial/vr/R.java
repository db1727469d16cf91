package com.meta.spatial.vr;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int dot_cursor = 2130771968;

        private drawable() {
        }
    }
}
