/*
 * Checks the signed domain manifest pipeline. SignedDomainManifestCodec.parse splits file bytes
 * into an envelope, and SignedDomainManifestVerifier checks signature, site id, validity window,
 * schema and generation against the last accepted generation and a fixed clock. Files come from
 * TestManifests, signed with a key pair made for the test run. Each rejection is identified by the
 * reason constant the verification returns.
 */
package com.ixvevex.ocmsshell;

import static com.ixvevex.ocmsshell.TestManifests.NOW;
import static com.ixvevex.ocmsshell.TestManifests.file;
import static com.ixvevex.ocmsshell.TestManifests.payload;
import static com.ixvevex.ocmsshell.TestManifests.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class ManifestRulesTest {
    /**
     * The verifier trusts only the test key and the site id demosite, so manifests for other ids
     * fail with SITE_ID_MISMATCH.
     */
    private final SignedDomainManifestVerifier verifier = TestManifests.verifier("demosite");

    /**
     * Parses and verifies with NOW as the clock and returns only the reason string.
     */
    private String reason(byte[] file, long lastGeneration) {
        return verifier.verify(SignedDomainManifestCodec.parse(file), lastGeneration, NOW).reason;
    }

    @Test
    public void acceptsSignedManifestKeepingCandidateOrderAndCanaries() throws Exception {
        // Generation 5 over a last-seen 4 is accepted. Targets keep host order and carry the ids
        // 1, 2, ... written in the payload, so the second host is candidate 2 with an https URL
        // ending in a slash.
        SignedDomainManifestVerifier.Verification verified = verifier.verify(
                SignedDomainManifestCodec.parse(file(5, "a.example", "b.example")), 4, NOW);
        assertEquals(SignedDomainManifestVerifier.ACCEPT, verified.reason);
        assertEquals(5, verified.domains.generation);
        SignedDomainManifestVerifier.OwnedNavigationTarget second = verified.domains.targets().get(1);
        assertEquals("2", second.candidateId());
        assertEquals("https://b.example/", second.url());
        assertEquals(SignedDomainManifestVerifier.sha256Hex("current canary".getBytes("UTF-8")),
                second.currentSha256());
        assertEquals(SignedDomainManifestVerifier.sha256Hex("next canary".getBytes("UTF-8")),
                second.nextSha256());
    }

    @Test
    public void rejectsTamperedForeignStaleAndReplayedManifests() throws Exception {
        byte[] tampered = file(5, "a.example");
        // Byte 20 lies inside the signed payload: 12 bytes of magic and length come first, and
        // payload offset 8 falls inside the site id. The flip must therefore be caught by the
        // signature before any field check.
        tampered[20] ^= 1;
        assertEquals(SignedDomainManifestVerifier.SIGNATURE_INVALID, reason(tampered, 0));
        assertEquals(SignedDomainManifestVerifier.SITE_ID_MISMATCH,
                reason(sign(payload(1, "othersite", 5, NOW - 1, NOW + 1, "a.example")), 0));
        assertEquals(SignedDomainManifestVerifier.NOT_YET_VALID,
                reason(sign(payload(1, "demosite", 5, NOW + 1, NOW + 9, "a.example")), 0));
        // expiresAt equal to NOW already counts as expired, just as notBefore one past NOW counts
        // as not yet valid.
        assertEquals(SignedDomainManifestVerifier.EXPIRED,
                reason(sign(payload(1, "demosite", 5, NOW - 9, NOW, "a.example")), 0));
        assertEquals(SignedDomainManifestVerifier.UNSUPPORTED_SCHEMA,
                reason(sign(payload(2, "demosite", 5, NOW - 1, NOW + 1, "a.example")), 0));
        // A generation below the last accepted one is a rollback and an equal one is a replay, so
        // generations must strictly increase.
        assertEquals(SignedDomainManifestVerifier.GENERATION_ROLLBACK, reason(file(5, "a.example"), 6));
        assertEquals(SignedDomainManifestVerifier.REPLAY, reason(file(5, "a.example"), 5));
    }

    @Test
    public void retainedManifestMustMatchStoredGenerationAndDigest() throws Exception {
        byte[] retained = file(5, "a.example");
        // A manifest kept from an earlier run is rechecked against the generation and SHA-256 hex
        // digest stored with it. Changing either gives INVALID_MANIFEST rather than a replay
        // reason.
        String digest = SignedDomainManifestVerifier.sha256Hex(retained);
        SignedDomainManifestVerifier.Envelope envelope = SignedDomainManifestCodec.parse(retained);
        assertTrue(verifier.verifyRetained(envelope, 5, digest, NOW).accepted);
        assertEquals(SignedDomainManifestVerifier.INVALID_MANIFEST,
                verifier.verifyRetained(envelope, 5, digest.replace('a', 'b'), NOW).reason);
        assertEquals(SignedDomainManifestVerifier.INVALID_MANIFEST,
                verifier.verifyRetained(envelope, 4, digest, NOW).reason);
    }

    @Test
    public void codecRefusesMalformedFiles() throws Exception {
        byte[] good = file(5, "a.example");
        byte[] badMagic = good.clone();
        badMagic[0] = 'X';
        byte[] longPayload = good.clone();
        // Bytes 8 to 11 hold the big-endian payload length. Setting byte 9 to 0x10 adds 0x10 << 16
        // = 1,048,576 to the declared length, far past the file's end.
        longPayload[9] = 0x10;
        // Empty input, wrong magic, an oversized length, one trailing byte and one missing byte
        // must each make parse throw IllegalArgumentException.
        byte[][] malformed = {
            new byte[0], badMagic, longPayload, Arrays.copyOf(good, good.length + 1),
            Arrays.copyOf(good, good.length - 1)
        };
        for (byte[] bytes : malformed) {
            try {
                SignedDomainManifestCodec.parse(bytes);
                fail("accepted a malformed file of " + bytes.length + " bytes");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void signedButMalformedPayloadIsInvalid() throws Exception {
        // These payloads carry a valid signature, so each rejection comes from payload parsing.
        // The cases are an extra or missing trailing byte, no hosts at all, and a host that holds
        // a path.
        byte[] valid = payload(1, "demosite", 5, NOW - 1, NOW + 1, "a.example");
        assertEquals(SignedDomainManifestVerifier.INVALID_MANIFEST,
                reason(sign(Arrays.copyOf(valid, valid.length + 1)), 0));
        assertEquals(SignedDomainManifestVerifier.INVALID_MANIFEST,
                reason(sign(Arrays.copyOf(valid, valid.length - 1)), 0));
        assertEquals(SignedDomainManifestVerifier.INVALID_MANIFEST,
                reason(sign(payload(1, "demosite", 5, NOW - 1, NOW + 1)), 0));
        assertEquals(SignedDomainManifestVerifier.INVALID_MANIFEST,
                reason(sign(payload(1, "demosite", 5, NOW - 1, NOW + 1, "a.example/evil")), 0));
    }
}
