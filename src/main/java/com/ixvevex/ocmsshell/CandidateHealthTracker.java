package com.ixvevex.ocmsshell;

import java.util.HashMap;
import java.util.Map;

/** A failed probe puts its candidate in a fixed cooldown; a passed one clears it. */
final class CandidateHealthTracker {
    static final long FAILURE_COOLDOWN_MS = 30_000L;

    private final Map<String, Long> coolingUntil = new HashMap<>();

    synchronized boolean canAttempt(String candidateId, long nowMs) {
        Long until = coolingUntil.get(candidateId);
        return until == null || nowMs >= until;
    }

    synchronized void record(String candidateId, ProbeResult result, long nowMs) {
        if (result.passed()) {
            coolingUntil.remove(candidateId);
        } else {
            coolingUntil.put(candidateId, nowMs + FAILURE_COOLDOWN_MS);
        }
    }
}
