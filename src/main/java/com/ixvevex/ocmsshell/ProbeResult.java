/*
 * Carries one probe's target, reason, HTTP status and observed body hash. passed is true only for
 * the PASSED reason, so any other string, including one not listed here, counts as a failure.
 */
package com.ixvevex.ocmsshell;

/** Outcome of one canary probe; httpStatus is 0 when no HTTP answer was read. */
final class ProbeResult {
    static final String PASSED = "passed";
    static final String HTTP_STATUS = "http-status";
    static final String CANARY_MISMATCH = "canary-mismatch";
    static final String NETWORK_ERROR = "network-error";
    static final String TLS_ERROR = "tls-error";

    final ProbeTarget target;
    final String reason;
    final int httpStatus;
    final String observedSha256;

    ProbeResult(ProbeTarget target, String reason, int httpStatus, String observedSha256) {
        this.target = target;
        this.reason = reason;
        this.httpStatus = httpStatus;
        this.observedSha256 = observedSha256;
    }

    boolean passed() { return PASSED.equals(reason); }
}
