/*
 * Holds the candidate id, URL and the two accepted canary hashes a probe checks against. fromOwned
 * copies these from a verified target, so the gate can later match id and URL back to it.
 */
package com.ixvevex.ocmsshell;

/** What a canary probe needs of one verified candidate. */
final class ProbeTarget {
    final String candidateId;
    final String url;
    final String currentSha256;
    final String nextSha256;

    ProbeTarget(String candidateId, String url, String currentSha256, String nextSha256) {
        this.candidateId = candidateId;
        this.url = url;
        this.currentSha256 = currentSha256;
        this.nextSha256 = nextSha256;
    }

    static ProbeTarget fromOwned(SignedDomainManifestVerifier.OwnedNavigationTarget owned) {
        return new ProbeTarget(owned.candidateId(), owned.url(),
                owned.currentSha256(), owned.nextSha256());
    }
}
