/*
 * Fetches the canary document from the candidate's origin once and grades the outcome into a
 * ProbeResult. A non-200 status, a body hash matching neither expected hash, a TLS failure and any
 * other failure each map to their own reason. The connection is disconnected in finally on every
 * path.
 */
package com.ixvevex.ocmsshell;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * One HTTPS GET of the candidate origin's canary document. It passes only on HTTP 200 with a
 * body whose SHA-256 is the manifest's current or next canary hash. Never throws.
 */
final class HttpsCanaryProbe {
    private static final String CANARY_PATH = "/.well-known/ocms-canary";
    private static final int MAX_CANARY_BYTES = 16 * 1024;

    private final int timeoutMs;

    HttpsCanaryProbe(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    ProbeResult probeOnce(ProbeTarget target) {
        HttpURLConnection conn = null;
        try {
            // The cast makes a non-https origin fail with ClassCastException, which the general
            // catch reports as a network error.
            conn = (HttpsURLConnection) new URL(UrlPolicy.originOf(target.url) + CANARY_PATH)
                    .openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            // Redirects are not followed, so a 3xx answer is graded as HTTP_STATUS instead of
            // fetching another server's page.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Cache-Control", "no-store");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new ProbeResult(target, ProbeResult.HTTP_STATUS, code, "");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                // Reading stops once more than MAX_CANARY_BYTES are buffered, so the body can
                // overshoot by up to one buffer. The size test below then grades such a body as a
                // mismatch.
                while ((read = in.read(buffer)) != -1 && body.size() <= MAX_CANARY_BYTES) {
                    body.write(buffer, 0, read);
                }
            }
            String observed = SignedDomainManifestVerifier.sha256Hex(body.toByteArray());
            boolean known = body.size() <= MAX_CANARY_BYTES
                    && (observed.equals(target.currentSha256) || observed.equals(target.nextSha256));
            return new ProbeResult(target,
                    known ? ProbeResult.PASSED : ProbeResult.CANARY_MISMATCH, code, observed);
        } catch (SSLException failure) {
            // SSLException is caught before Exception so TLS failures keep their own reason.
            return new ProbeResult(target, ProbeResult.TLS_ERROR, 0, "");
        } catch (Exception failure) {
            return new ProbeResult(target, ProbeResult.NETWORK_ERROR, 0, "");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
