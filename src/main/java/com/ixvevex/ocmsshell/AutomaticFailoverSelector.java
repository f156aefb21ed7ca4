package com.ixvevex.ocmsshell;

/**
 * Probes the verified candidates in manifest order, skipping the failed initial URL, and
 * commits the first one the gate accepts.
 */
final class AutomaticFailoverSelector {
    private AutomaticFailoverSelector() {}

    /** Returns the committed target, or null when none was accepted or the commit failed. */
    static SignedDomainManifestVerifier.OwnedNavigationTarget select(
            SignedDomainManifestVerifier.VerifiedDomainSet domains,
            SignedDomainManifestVerifier.OwnedNavigationTarget failedInitial,
            Prober prober, Committer committer) {
        for (SignedDomainManifestVerifier.OwnedNavigationTarget candidate : domains.targets()) {
            if (failedInitial != null && candidate.url().equals(failedInitial.url())) continue;
            CandidateNavigationGate.Decision decision =
                    CandidateNavigationGate.evaluate(domains, prober.probe(candidate));
            if (decision.accepted) {
                return committer.commit(decision.target) ? decision.target : null;
            }
        }
        return null;
    }

    interface Prober {
        ProbeResult probe(SignedDomainManifestVerifier.OwnedNavigationTarget candidate);
    }

    interface Committer {
        boolean commit(SignedDomainManifestVerifier.OwnedNavigationTarget target);
    }
}
