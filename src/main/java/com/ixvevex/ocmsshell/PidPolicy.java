package com.ixvevex.ocmsshell;

/** Which pid the start URL carries. */
final class PidPolicy {
    private PidPolicy() {}

    /** The trimmed pid, or null when it is null or blank. */
    static String accept(String pid) {
        if (pid == null || pid.trim().length() == 0) return null;
        return pid.trim();
    }

    /** The accepted remote pid, else the fallback. */
    static String resolve(String remote, String fallback) {
        String accepted = accept(remote);
        return accepted != null ? accepted : fallback;
    }
}
