/*
 * Parses the payload bytes into fields in a fixed wire order: header numbers, site id, validity
 * window, two 32-byte canary hashes as lowercase hex, then a non-empty candidate list. Each
 * candidate is an id and a host that must form an https origin. A private Reader walks a bounded
 * slice of the file and throws IllegalArgumentException on truncation, unprintable text or
 * oversized numbers. The constructor also refuses any bytes left over, so a payload is either
 * fully consumed or rejected.
 */
package com.ixvevex.ocmsshell;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The signed payload of an OCMSDMF1 file, all integers big-endian. */
final class DomainManifest {
    final int schemaVersion;
    final int signatureAlgorithm;
    final String siteId;
    final long generation;
    final long notBeforeEpochSeconds;
    final long expiresAtEpochSeconds;
    final String currentCanarySha256;
    final String nextCanarySha256;
    final List<Candidate> candidates;

    /**
     * The read order here is the format itself, and reordering these calls changes what is parsed.
     * The site id and each host have a one-byte length prefix, so they hold at most 255
     * characters.
     */
    private DomainManifest(Reader in) {
        schemaVersion = in.u16();
        signatureAlgorithm = in.u8();
        siteId = in.ascii(in.u8());
        generation = in.u64();
        notBeforeEpochSeconds = in.u64();
        expiresAtEpochSeconds = in.u64();
        currentCanarySha256 = in.hex(32);
        nextCanarySha256 = in.hex(32);
        // The count is a u16, so 1 to 65535 candidates are possible; zero is refused.
        int count = in.u16();
        if (count == 0) throw new IllegalArgumentException("no candidates");
        List<Candidate> parsed = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            int id = in.u16();
            in.u8(); // per-candidate flags byte, not used by the shell
            parsed.add(new Candidate(id, in.ascii(in.u8())));
        }
        if (!in.atEnd()) throw new IllegalArgumentException("trailing payload bytes");
        candidates = Collections.unmodifiableList(parsed);
    }

    /** Parses file[offset, offset+length); any malformed input throws. */
    static DomainManifest parse(byte[] file, int offset, int length) {
        // Written as offset > file.length - length so that offset + length cannot overflow int.
        // For example, with a 100-byte file, offset 90 and length 20, the check 90 > 80 refuses
        // it.
        if (file == null || offset < 0 || length < 0 || offset > file.length - length) {
            throw new IllegalArgumentException("payload outside file");
        }
        return new DomainManifest(new Reader(file, offset, offset + length));
    }

    static final class Candidate {
        private final int id;
        private final String host;

        private Candidate(int id, String host) {
            try {
                // Parsing the host as an https URI and comparing getHost with the input refuses
                // strings carrying a port, userinfo or path. For example, a.example:443 parses but
                // yields host a.example, which differs.
                URI uri = new URI("https://" + host + "/");
                if (!host.equalsIgnoreCase(uri.getHost())) throw new IllegalArgumentException();
            } catch (Exception failure) {
                throw new IllegalArgumentException("candidate host has no https origin", failure);
            }
            this.id = id;
            this.host = host;
        }

        String idString() { return Integer.toString(id); }

        String httpsUrl() { return "https://" + host + "/"; }
    }

    private static final class Reader {
        private final byte[] bytes;
        private final int end;
        private int position;

        Reader(byte[] bytes, int start, int end) {
            this.bytes = bytes;
            this.position = start;
            this.end = end;
        }

        private int take(int count) {
            // The comparison is count > end - position, so a large count cannot overflow. Every
            // read goes through take, which also advances position past the bytes it returns.
            if (count > end - position) throw new IllegalArgumentException("truncated payload");
            int at = position;
            position += count;
            return at;
        }

        int u8() { return bytes[take(1)] & 0xff; }

        /**
         * Java evaluates the left u8 first, so the high byte comes first: bytes 0x01 0x02 give
         * 258.
         */
        int u16() { return (u8() << 8) | u8(); }

        long u64() {
            long value = 0;
            for (int index = 0; index < 8; index++) value = (value << 8) | u8();
            // Eight bytes fill all 64 bits. A set top bit makes the long negative, so values of
            // 2^63 or more are refused.
            if (value < 0) throw new IllegalArgumentException("u64 out of range");
            return value;
        }

        String ascii(int length) {
            int at = take(length);
            for (int index = at; index < at + length; index++) {
                // Only printable ASCII from 0x21 to 0x7e passes, so spaces and control bytes fail.
                // Bytes above 0x7e are negative as Java bytes and fail the first test.
                if (bytes[index] < 0x21 || bytes[index] > 0x7e) {
                    throw new IllegalArgumentException("non-ASCII text");
                }
            }
            return new String(bytes, at, length, StandardCharsets.US_ASCII);
        }

        String hex(int length) {
            int at = take(length);
            StringBuilder out = new StringBuilder(length * 2);
            for (int index = at; index < at + length; index++) {
                // Each byte becomes two lowercase hex digits, high nibble first; 0xAB gives "ab".
                // The & 0x0f after the shift drops the sign extension of negative bytes.
                out.append(Character.forDigit((bytes[index] >> 4) & 0x0f, 16))
                        .append(Character.forDigit(bytes[index] & 0x0f, 16));
            }
            return out.toString();
        }

        boolean atEnd() { return position == end; }
    }
}
