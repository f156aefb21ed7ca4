/*
 * Builds signed OCMSDMF1 manifest files for tests. payload writes the binary fields, and sign
 * wraps them with magic, a length and an ECDSA signature. file, verifier and verifiedSet combine
 * these with a key pair made once per class load. Every manifest carries the same two canary
 * digests, and file places its validity window around NOW.
 */
package com.ixvevex.ocmsshell;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/** Signed OCMSDMF1 files made with a key pair of the tests' own. */
final class TestManifests {
    static final String CURRENT_CANARY = "current canary";
    static final String NEXT_CANARY = "next canary";
    /**
     * A fixed clock handed to verify. notBefore and expiresAt are chosen relative to it, so
     * results never depend on the real time.
     */
    static final long NOW = 1_800_000_000L;
    /**
     * A fresh P-256 key pair per test JVM; nothing signed here verifies under any other key.
     */
    static final KeyPair KEYS = generateKeys();

    private TestManifests() {}

    static SignedDomainManifestVerifier verifier(String siteId) {
        // getEncoded gives the X.509 SubjectPublicKeyInfo form of the EC public key.
        return new SignedDomainManifestVerifier(siteId, KEYS.getPublic().getEncoded());
    }

    static byte[] payload(int schema, String siteId, long generation, long notBefore,
            long expiresAt, String... hosts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(schema);
        out.writeByte(1);
        // Lengths go out as one byte, and writeBytes keeps only the low byte of each char. Site
        // ids and hosts must therefore be ASCII and at most 255 characters.
        out.writeByte(siteId.length());
        out.writeBytes(siteId);
        out.writeLong(generation);
        out.writeLong(notBefore);
        out.writeLong(expiresAt);
        // Two 32-byte SHA-256 digests follow: first of the current canary text, then of the next.
        out.write(sha256(CURRENT_CANARY));
        out.write(sha256(NEXT_CANARY));
        out.writeShort(hosts.length);
        for (int index = 0; index < hosts.length; index++) {
            // Each host gets id index + 1, so the first target is candidate 1, and every host
            // entry has the same zero byte after its id.
            out.writeShort(index + 1);
            out.writeByte(0);
            out.writeByte(hosts[index].length());
            out.writeBytes(hosts[index]);
        }
        return bytes.toByteArray();
    }

    /** A valid manifest for site "demosite" at the given generation. */
    static byte[] file(long generation, String... hosts) throws Exception {
        // Valid from 60 before NOW to 3600 after, so it passes the window check at NOW.
        return sign(payload(1, "demosite", generation, NOW - 60, NOW + 3600, hosts));
    }

    static byte[] sign(byte[] payload) throws Exception {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(signed);
        out.writeBytes("OCMSDMF1");
        out.writeInt(payload.length);
        out.write(payload);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KEYS.getPrivate());
        // The snapshot covers what has been written so far: the signature covers the magic, the
        // length and the payload, but not itself.
        signer.update(signed.toByteArray());
        byte[] signature = signer.sign();
        // A DER-encoded ECDSA signature varies in length, so its size is written first as a short.
        out.writeShort(signature.length);
        out.write(signature);
        return signed.toByteArray();
    }

    static SignedDomainManifestVerifier.VerifiedDomainSet verifiedSet(long generation,
            String... hosts) throws Exception {
        // A last generation of 0 lets any positive generation pass.
        return verifier("demosite")
                .verify(SignedDomainManifestCodec.parse(file(generation, hosts)), 0, NOW).domains;
    }

    static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }
}
