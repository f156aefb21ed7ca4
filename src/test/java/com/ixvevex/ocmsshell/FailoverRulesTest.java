/*
 * Plain JUnit tests of the failover rules: the navigation gate, the automatic selector, the
 * cooldown tracker and the failover screen states. Verified sets come from TestManifests and probe
 * results are built directly, so no network is touched.
 */
package com.ixvevex.ocmsshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FailoverRulesTest {
    /**
     * Builds a result with status 200 and an empty hash; only the reason matters to the code under
     * test.
     */
    private static ProbeResult probe(SignedDomainManifestVerifier.OwnedNavigationTarget target,
            String reason) {
        return new ProbeResult(ProbeTarget.fromOwned(target), reason, 200, "");
    }

    @Test
    public void gateAcceptsOnlyPassedCandidatesOfTheVerifiedSet() throws Exception {
        SignedDomainManifestVerifier.VerifiedDomainSet set =
                TestManifests.verifiedSet(5, "a.example", "b.example");
        SignedDomainManifestVerifier.OwnedNavigationTarget second = set.targets().get(1);

        CandidateNavigationGate.Decision accepted =
                CandidateNavigationGate.evaluate(set, probe(second, ProbeResult.PASSED));
        assertTrue(accepted.accepted);
        assertEquals(SignedDomainManifestVerifier.ACCEPT, accepted.reason);
        // assertSame shows that the gate returns the set's own target object.
        assertSame(second, accepted.target);

        CandidateNavigationGate.Decision failed =
                CandidateNavigationGate.evaluate(set, probe(second, ProbeResult.CANARY_MISMATCH));
        assertFalse(failed.accepted);
        assertEquals(ProbeResult.CANARY_MISMATCH, failed.reason);

        // Same candidate id, other host: a target from another manifest is not authorized.
        SignedDomainManifestVerifier.OwnedNavigationTarget foreign =
                TestManifests.verifiedSet(5, "a.example", "evil.example").targets().get(1);
        CandidateNavigationGate.Decision refused =
                CandidateNavigationGate.evaluate(set, probe(foreign, ProbeResult.PASSED));
        assertFalse(refused.accepted);
        assertEquals(SignedDomainManifestVerifier.FOREIGN_SITE_NOT_AUTHORIZED, refused.reason);
        assertNull(refused.target);
    }

    @Test
    public void selectorCommitsFirstPassingCandidateAfterTheFailedInitial() throws Exception {
        final SignedDomainManifestVerifier.VerifiedDomainSet set =
                TestManifests.verifiedSet(5, "a.example", "b.example", "c.example", "d.example");
        final List<String> probed = new ArrayList<>();
        final List<String> committed = new ArrayList<>();
        // Candidate 2 fails and all others pass. With candidate 1 as the failed initial, the
        // selector skips 1, probes 2 then 3, and commits 3 without probing 4.
        AutomaticFailoverSelector.Prober prober = candidate -> {
            probed.add(candidate.candidateId());
            return probe(candidate, candidate.candidateId().equals("2")
                    ? ProbeResult.NETWORK_ERROR : ProbeResult.PASSED);
        };
        // List.add returns true, so this commit succeeds.
        SignedDomainManifestVerifier.OwnedNavigationTarget selected = AutomaticFailoverSelector
                .select(set, set.targets().get(0), prober, target -> committed.add(target.candidateId()));
        assertSame(set.targets().get(2), selected);
        assertEquals(List.of("2", "3"), probed);
        assertEquals(List.of("3"), committed);

        // A committer that refuses makes select return null, even though candidate 3 passed.
        assertNull(AutomaticFailoverSelector.select(set, set.targets().get(0), prober, target -> false));
        // With no failed initial every candidate is probed, but the unlisted reason "offline"
        // never counts as passed, so nothing is accepted.
        assertNull(AutomaticFailoverSelector.select(set, null,
                candidate -> probe(candidate, "offline"), target -> true));
    }

    @Test
    public void failedCandidateCoolsDownForThirtySecondsAndPassClearsIt() throws Exception {
        SignedDomainManifestVerifier.OwnedNavigationTarget target =
                TestManifests.verifiedSet(5, "a.example").targets().get(0);
        // Timeline: a failure at 1000 blocks id 1 until 31000. At 30999 it is still cooling, and
        // at 31000 it may be tried again. Other ids are unaffected.
        CandidateHealthTracker health = new CandidateHealthTracker();
        assertTrue(health.canAttempt("1", 1_000));
        health.record("1", probe(target, ProbeResult.TLS_ERROR), 1_000);
        assertFalse(health.canAttempt("1", 30_999));
        assertTrue(health.canAttempt("2", 30_999));
        assertTrue(health.canAttempt("1", 31_000));
        health.record("1", probe(target, ProbeResult.TLS_ERROR), 40_000);
        // A pass right after a fresh failure at 40000 clears the cooldown at once instead of
        // waiting until 70000.
        health.record("1", probe(target, ProbeResult.PASSED), 41_000);
        assertTrue(health.canAttempt("1", 41_000));
    }

    @Test
    public void failoverScreenMovesFromFindConnectionThroughFinding() {
        NativeFailoverState state = new NativeFailoverState();
        assertEquals(NativeFailoverState.Screen.HIDDEN, state.screen());
        assertFalse(state.actionButtonVisible());
        // Manual pairing cannot start from HIDDEN.
        assertFalse(state.beginManualPairing());

        state.automaticFailoverExhausted();
        assertEquals(NativeFailoverState.Screen.FIND_CONNECTION, state.screen());
        assertTrue(state.actionButtonVisible());
        assertTrue(state.beginManualPairing());
        assertEquals(NativeFailoverState.Screen.FINDING, state.screen());
        // A second start while FINDING is refused.
        assertFalse(state.beginManualPairing());
        state.manualPairingExhausted();
        assertEquals(NativeFailoverState.Screen.CONTACT_SUPPORT, state.screen());
        assertTrue(state.actionButtonVisible());

        // After reset, a successful pairing returns the screen to HIDDEN.
        state.reset();
        state.automaticFailoverExhausted();
        state.beginManualPairing();
        state.manualPairingSucceeded();
        assertEquals(NativeFailoverState.Screen.HIDDEN, state.screen());
    }
}
