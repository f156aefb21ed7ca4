/*
 * Checks the outer framing of a manifest file. It hands the verifier the whole file, the payload
 * length and a copied array of signature bytes. The payload itself stays in place right after the
 * 12-byte header.
 */
package com.ixvevex.ocmsshell;

import java.util.Arrays;

/**
 * Splits an OCMSDMF1 file into a verifier envelope: 8 magic bytes, payload length (u32 BE),
 * payload, signature length (u16 BE), DER signature, and nothing after.
 */
final class SignedDomainManifestCodec {
    private static final byte[] MAGIC = {'O', 'C', 'M', 'S', 'D', 'M', 'F', '1'};
    private static final int HEADER_LENGTH = 12;

    private SignedDomainManifestCodec() {}

    static SignedDomainManifestVerifier.Envelope parse(byte[] file) {
        // The shortest frame passing this check is the header plus the two-byte signature length;
        // an empty signature is refused further down.
        if (file == null || file.length < HEADER_LENGTH + 2) {
            throw new IllegalArgumentException("truncated manifest file");
        }
        if (!Arrays.equals(Arrays.copyOf(file, MAGIC.length), MAGIC)) {
            throw new IllegalArgumentException("not an OCMSDMF1 file");
        }
        // The first byte is widened with 0xffL so lengths of 2^31 or more stay positive in the
        // long.
        long payloadLength = ((file[8] & 0xffL) << 24) | ((file[9] & 0xff) << 16)
                | ((file[10] & 0xff) << 8) | (file[11] & 0xff);
        // Bounding the length by the bytes after the header and the length field keeps the int
        // casts below from overflowing.
        if (payloadLength > file.length - HEADER_LENGTH - 2) {
            throw new IllegalArgumentException("payload length beyond file");
        }
        int signatureStart = HEADER_LENGTH + (int) payloadLength + 2;
        int signatureLength = ((file[signatureStart - 2] & 0xff) << 8)
                | (file[signatureStart - 1] & 0xff);
        if (signatureLength == 0 || signatureStart + signatureLength != file.length) {
            throw new IllegalArgumentException("signature length does not end the file");
        }
        return new SignedDomainManifestVerifier.Envelope(file, (int) payloadLength,
                Arrays.copyOfRange(file, signatureStart, file.length));
    }
}
