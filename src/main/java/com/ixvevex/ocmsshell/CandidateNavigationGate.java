/*
 * Decides whether a probed candidate may be navigated to. A failed probe is refused with the
 * probe's own reason. A passed one is accepted only if the verified set holds its candidate id
 * with the same URL.
 */
package com.ixvevex.ocmsshell;

/** Lets a probed candidate be navigated to only when it passed and belongs to the verified set. */
final class CandidateNavigationGate {
    private CandidateNavigationGate() {}

    static Decision evaluate(SignedDomainManifestVerifier.VerifiedDomainSet domains,
            ProbeResult probe) {
        if (!probe.passed()) return new Decision(false, probe.reason, null);
        SignedDomainManifestVerifier.OwnedNavigationTarget owned =
                domains.find(probe.target.candidateId);
        // Matching the id alone is not enough. A target with the same id but another host, such as
        // one from another manifest, is refused here.
        if (owned == null || !owned.url().equals(probe.target.url)) {
            return new Decision(false, SignedDomainManifestVerifier.FOREIGN_SITE_NOT_AUTHORIZED,
                    null);
        }
        return new Decision(true, SignedDomainManifestVerifier.ACCEPT, owned);
    }

    static final class Decision {
        final boolean accepted;
        final String reason;
        final SignedDomainManifestVerifier.OwnedNavigationTarget target;

        private Decision(boolean accepted, String reason,
                SignedDomainManifestVerifier.OwnedNavigationTarget target) {
            this.accepted = accepted;
            this.reason = reason;
            this.target = target;
        }
    }
}
