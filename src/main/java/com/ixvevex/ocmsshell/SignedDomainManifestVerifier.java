/*
 * Checks a received domain manifest in a fixed order and turns an acceptable one into a set of
 * navigation targets. The constructor accepts only a well-formed site id and a canonically encoded
 * key on the expected curve. verifyInternal first verifies the signature over the prefix and
 * payload, only then parses the payload, then checks schema, site id, time window and generation,
 * returning a Verification whose reason names the first failed check. verify is for a newly
 * received manifest and needs a strictly newer generation. verifyRetained re-checks a stored
 * manifest against its exact generation and a digest of the whole file.
 */
package com.ixvevex.ocmsshell;

import java.math.BigInteger;
import java.net.URI;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Verifies a domain manifest carrying a detached ECDSA P-256 signature. Construction
 * validates that the embedded public key is a canonical P-256 SubjectPublicKeyInfo;
 * verification checks the signature over the signed region 0..12+n before parsing any
 * payload fields.
 */
final class SignedDomainManifestVerifier {
    static final String ACCEPT = "ACCEPT";
    static final String INVALID_MANIFEST = "INVALID_MANIFEST";
    static final String UNSUPPORTED_SCHEMA = "UNSUPPORTED_SCHEMA";
    static final String SIGNATURE_INVALID = "SIGNATURE_INVALID";
    static final String SITE_ID_MISMATCH = "SITE_ID_MISMATCH";
    static final String FOREIGN_SITE_NOT_AUTHORIZED = "FOREIGN_SITE_NOT_AUTHORIZED";
    static final String NOT_YET_VALID = "NOT_YET_VALID";
    static final String EXPIRED = "EXPIRED";
    static final String GENERATION_ROLLBACK = "GENERATION_ROLLBACK";
    static final String REPLAY = "REPLAY";

    /**
     * Curve parameters that requireP256 compares one by one against the parameters the KeyFactory
     * decoded.
     */
    private static final BigInteger P256_P = hex("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff");
    private static final BigInteger P256_A = hex("ffffffff00000001000000000000000000000000fffffffffffffffffffffffc");
    private static final BigInteger P256_B = hex("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b");
    private static final BigInteger P256_GX = hex("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296");
    private static final BigInteger P256_GY = hex("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5");
    private static final BigInteger P256_N = hex("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551");

    /**
     * Both fields are assigned only after every constructor check has passed, and they are never
     * reassigned.
     */
    private final PublicKey publicKey;
    private final String expectedSiteId;

    SignedDomainManifestVerifier(String expectedSiteId, byte[] x509PublicKey) {
        try {
            if (!validExpectedSiteId(expectedSiteId)) {
                throw new IllegalArgumentException("invalid expected siteId");
            }
            KeyFactory factory = KeyFactory.getInstance("EC");
            PublicKey key = factory.generatePublic(new X509EncodedKeySpec(x509PublicKey));
            // Parsing and re-encoding must reproduce the input byte for byte, so key bytes that
            // decode but differ from their standard encoding are rejected.
            if (!Arrays.equals(key.getEncoded(), x509PublicKey)) {
                throw new IllegalArgumentException("non-canonical X.509 public key");
            }
            requireP256(key);
            this.expectedSiteId = expectedSiteId;
            this.publicKey = key;
        } catch (Exception failure) {
            // Every failure above, including the site id check, surfaces as one
            // IllegalArgumentException with the original as cause, so no verifier is constructed
            // from a key or site id that failed a check.
            throw new IllegalArgumentException("invalid embedded P-256 manifest public key", failure);
        }
    }

    Verification verify(Envelope envelope, long lastAcceptedGeneration, long nowEpochSeconds) {
        return verifyInternal(envelope, lastAcceptedGeneration, null, nowEpochSeconds, true);
    }

    /**
     * Cold-start path: the retained complete envelope must still match the stored generation
     * and complete-file digest.
     */
    Verification verifyRetained(Envelope envelope, long expectedGeneration,
            String expectedCompleteFileSha256, long nowEpochSeconds) {
        return verifyInternal(envelope, expectedGeneration, expectedCompleteFileSha256,
                nowEpochSeconds, false);
    }

    private Verification verifyInternal(Envelope envelope, long lastAcceptedGeneration,
            String expectedCompleteFileSha256, long nowEpochSeconds, boolean currentFreshness) {
        // Null parts and negative generation or clock values are rejected before any crypto work.
        if (envelope == null || envelope.receivedFile == null || envelope.signature == null
                || lastAcceptedGeneration < 0 || nowEpochSeconds < 0) {
            return Verification.reject(INVALID_MANIFEST);
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            // Covers bytes 0 up to 12+payloadLength, the 12-byte prefix plus the payload; a
            // negative payloadLength or a region longer than the file makes update throw, which
            // the catch below turns into SIGNATURE_INVALID.
            verifier.update(envelope.receivedFile, 0, envelope.signedRegionLength());
            if (!verifier.verify(envelope.signature)) {
                return Verification.reject(SIGNATURE_INVALID);
            }
        } catch (Exception failure) {
            // Any crypto provider failure is collapsed to one code.
            return Verification.reject(SIGNATURE_INVALID);
        }
        // Parsing is reached only after the signature has verified, and it reads payloadLength
        // bytes starting right after the 12-byte prefix.
        final DomainManifest manifest;
        try {
            // Only the signed region is parsed; the detached signature blob never is.
            manifest = DomainManifest.parse(
                    envelope.receivedFile, 12, envelope.payloadLength);
        } catch (Exception failure) {
            // A signed but malformed payload is rejected as invalid.
            return Verification.reject(INVALID_MANIFEST);
        }
        // Only schema 1 with signature algorithm 1 is supported; any other value is rejected even
        // though the signature verified.
        if (manifest.schemaVersion != 1
                || manifest.signatureAlgorithm != 1) {
            return Verification.reject(UNSUPPORTED_SCHEMA);
        }
        if (!expectedSiteId.equals(manifest.siteId)) return Verification.reject(SITE_ID_MISMATCH);
        // Valid from notBefore inclusive to expiresAt exclusive: with notBefore 100 and expiresAt
        // 200, now 100 and now 199 pass and now 200 is EXPIRED.
        if (nowEpochSeconds < manifest.notBeforeEpochSeconds) {
            return Verification.reject(NOT_YET_VALID);
        }
        if (nowEpochSeconds >= manifest.expiresAtEpochSeconds) {
            return Verification.reject(EXPIRED);
        }
        // Fresh path: with lastAcceptedGeneration 5, generation 4 is GENERATION_ROLLBACK, 5 is
        // REPLAY and 6 goes on.
        if (currentFreshness) {
            if (manifest.generation < lastAcceptedGeneration) {
                return Verification.reject(GENERATION_ROLLBACK);
            }
            if (manifest.generation == lastAcceptedGeneration) return Verification.reject(REPLAY);
        } else if (manifest.generation != lastAcceptedGeneration
                || expectedCompleteFileSha256 == null
                || !expectedCompleteFileSha256.equals(sha256Hex(envelope.receivedFile))) {
            // Retained path: the generation must equal the stored one, and the SHA-256 of the
            // whole received file, not just the signed region, must equal the stored lowercase hex
            // digest; a null stored digest also fails.
            return Verification.reject(INVALID_MANIFEST);
        }

        // One target per candidate, in manifest order, each carrying the set's siteId and
        // generation and the current and next canary hashes.
        List<OwnedNavigationTarget> targets = new ArrayList<>();
        for (int index = 0; index < manifest.candidates.size(); index++) {
            DomainManifest.Candidate candidate = manifest.candidates.get(index);
            targets.add(new OwnedNavigationTarget(manifest.siteId, manifest.generation,
                    candidate.idString(), candidate.httpsUrl(),
                    manifest.currentCanarySha256, manifest.nextCanarySha256));
        }
        return Verification.accept(
                new VerifiedDomainSet(manifest.siteId, manifest.generation, targets));
    }

    /** Lowercase hex SHA-256 digest of the given bytes. */
    static String sha256Hex(byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            // Two hex characters per digest byte, so the 32-byte SHA-256 result gives a
            // 64-character string.
            char[] out = new char[hash.length * 2];
            final String hex = "0123456789abcdef";
            for (int index = 0; index < hash.length; index++) {
                // Masking turns the signed byte into 0..255; for example byte -85 becomes 171,
                // giving 'a' from 171>>>4 = 10 and 'b' from 171&0x0f = 11.
                int value = hash[index] & 0xff;
                out[index * 2] = hex.charAt(value >>> 4);
                out[index * 2 + 1] = hex.charAt(value & 0x0f);
            }
            return new String(out);
        } catch (Exception failure) {
            // A missing SHA-256 implementation becomes an unchecked exception, so callers do not
            // handle a checked one.
            throw new IllegalStateException("SHA-256 unavailable", failure);
        }
    }

    /**
     * Requires an EC key over a prime field whose prime, coefficients a and b, generator
     * coordinates and order match the constants above and whose cofactor is 1; any mismatch
     * throws.
     */
    private static void requireP256(PublicKey key) {
        if (!(key instanceof ECPublicKey)) throw new IllegalArgumentException("not EC");
        ECParameterSpec params = ((ECPublicKey) key).getParams();
        ECField field = params.getCurve().getField();
        ECPoint generator = params.getGenerator();
        if (!(field instanceof ECFieldFp) || !P256_P.equals(((ECFieldFp) field).getP())
                || !P256_A.equals(params.getCurve().getA())
                || !P256_B.equals(params.getCurve().getB())
                || !P256_GX.equals(generator.getAffineX())
                || !P256_GY.equals(generator.getAffineY())
                || !P256_N.equals(params.getOrder()) || params.getCofactor() != 1) {
            throw new IllegalArgumentException("EC key is not secp256r1");
        }
    }

    /**
     * Accepts 1 to 32 characters, with a lowercase ASCII letter first and lowercase letters or
     * digits after it; for example "demosite" passes, while "Demo", "9site" and "" fail.
     */
    private static boolean validExpectedSiteId(String value) {
        if (value == null || value.length() < 1 || value.length() > 32) return false;
        for (int index = 0; index < value.length(); index++) {
            char candidate = value.charAt(index);
            boolean eligible = index == 0
                    ? candidate >= 'a' && candidate <= 'z'
                    : (candidate >= 'a' && candidate <= 'z') || (candidate >= '0' && candidate <= '9');
            if (!eligible) return false;
        }
        return true;
    }

    private static BigInteger hex(String value) { return new BigInteger(value, 16); }

    private static String originOf(String absoluteUrl) {
        try {
            URI uri = new URI(absoluteUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return null;
            int port = uri.getPort() >= 0 ? uri.getPort() : 443;
            return "https://" + uri.getHost().toLowerCase() + (port == 443 ? "" : ":" + port);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Holds the received file, the payload length claimed for it and the detached signature;
     * arrays are copied in and completeFileBytes hands out a copy, so later changes to the
     * caller's arrays do not reach verification.
     */
    static final class Envelope {
        private final byte[] receivedFile;
        private final int payloadLength;
        private final byte[] signature;

        Envelope(byte[] receivedFile, int payloadLength, byte[] signature) {
            this.receivedFile = receivedFile == null ? null : receivedFile.clone();
            this.payloadLength = payloadLength;
            this.signature = signature == null ? null : signature.clone();
        }

        /**
         * A payloadLength near Integer.MAX_VALUE wraps this sum negative, which makes the update
         * call in verifyInternal throw and end as SIGNATURE_INVALID.
         */
        int signedRegionLength() { return 12 + payloadLength; }

        byte[] completeFileBytes() { return receivedFile == null ? null : receivedFile.clone(); }
    }

    /**
     * Outcome of one check: accepted with reason ACCEPT and a domain set, or rejected with one
     * reason code and null domains.
     */
    static final class Verification {
        final boolean accepted;
        final String reason;
        final VerifiedDomainSet domains;

        private Verification(boolean accepted, String reason, VerifiedDomainSet domains) {
            this.accepted = accepted;
            this.reason = reason;
            this.domains = domains;
        }

        static Verification accept(VerifiedDomainSet domains) {
            return new Verification(true, ACCEPT, domains);
        }

        static Verification reject(String reason) {
            return new Verification(false, reason, null);
        }
    }

    /** One candidate plus the set-level canary hashes. */
    static final class OwnedNavigationTarget {
        private final String siteId;
        private final long generation;
        private final String candidateId;
        private final String url;
        private final String currentSha256;
        private final String nextSha256;

        /**
         * Private, so targets are created only by verifyInternal and withSameOriginUrl.
         */
        private OwnedNavigationTarget(String siteId, long generation, String candidateId,
                String url, String currentSha256, String nextSha256) {
            this.siteId = siteId;
            this.generation = generation;
            this.candidateId = candidateId;
            this.url = url;
            this.currentSha256 = currentSha256;
            this.nextSha256 = nextSha256;
        }

        String siteId() { return siteId; }
        long generation() { return generation; }
        String candidateId() { return candidateId; }
        String url() { return url; }
        String currentSha256() { return currentSha256; }
        String nextSha256() { return nextSha256; }

        /** Returns a copy pointing at targetUrl, which must share this target's https origin. */
        OwnedNavigationTarget withSameOriginUrl(String targetUrl) {
            String accepted = originOf(url);
            String requested = originOf(targetUrl);
            if (!accepted.equals(requested)) {
                throw new IllegalArgumentException("requested URL is outside owned origin");
            }
            return new OwnedNavigationTarget(siteId, generation, candidateId, targetUrl,
                    currentSha256, nextSha256);
        }
    }

    static final class VerifiedDomainSet {
        final String siteId;
        final long generation;
        private final List<OwnedNavigationTarget> targets;

        private VerifiedDomainSet(String siteId, long generation,
                List<OwnedNavigationTarget> targets) {
            this.siteId = siteId;
            this.generation = generation;
            // The list is copied and then wrapped read-only, so neither the caller's list nor
            // targets() can change the set.
            this.targets = Collections.unmodifiableList(new ArrayList<>(targets));
        }

        List<OwnedNavigationTarget> targets() { return targets; }

        /**
         * Linear scan that returns the first target with that candidate id, or null when none
         * matches.
         */
        OwnedNavigationTarget find(String candidateId) {
            for (int index = 0; index < targets.size(); index++) {
                OwnedNavigationTarget target = targets.get(index);
                if (target.candidateId.equals(candidateId)) return target;
            }
            return null;
        }
    }
}
