package com.ixvevex.ocmsshell;

/** Web state is kept for a fixed 30-day window from its epoch. */
final class RetentionPolicy {
    static final long WINDOW_MS = 30L * 24 * 60 * 60 * 1000;

    private RetentionPolicy() {}

    /** True once the window has passed since epochMs; an epoch never set (0) is expired. */
    static boolean isExpired(long epochMs, long nowMs) {
        return epochMs <= 0 || nowMs - epochMs >= WINDOW_MS;
    }
}
