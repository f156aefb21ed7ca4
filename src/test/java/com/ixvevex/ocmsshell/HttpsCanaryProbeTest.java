/*
 * Tests HttpsCanaryProbe against a real HTTPS server on localhost whose status and body each test
 * sets through static fields. keytool creates a fresh EC key pair that serves as the server's
 * certificate and also feeds the trust manager. That trust manager backs the default
 * HttpsURLConnection socket factory, which is restored after the class.
 */
package com.ixvevex.ocmsshell;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpsCanaryProbeTest {
    private static HttpsServer server;
    private static SSLSocketFactory previousFactory;
    /**
     * These are volatile because the server's handler reads them on another thread for each
     * request.
     */
    private static volatile int status;
    private static volatile String body;

    /** An HTTPS server on localhost with a throw-away certificate that only this JVM trusts. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The keystore goes in a fresh temp directory. keytool must be on the path and exit with
        // 0, or setup fails.
        File store = new File(Files.createTempDirectory("canary").toFile(), "localhost.p12");
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "1", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Setting the default factory makes every HttpsURLConnection in this JVM use the test
        // trust. That is why the previous factory is kept and restored in stopServer.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 picks a free port, which is read back through getAddress.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/.well-known/ocms-canary", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
    }

    private static ProbeResult probe(String host, int port) {
        // Uses a 2-second timeout. The expected hashes are those of the two test canaries, so the
        // server may answer with either.
        return new HttpsCanaryProbe(2_000).probeOnce(new ProbeTarget("1",
                "https://" + host + ":" + port + "/", sha(TestManifests.CURRENT_CANARY),
                sha(TestManifests.NEXT_CANARY)));
    }

    private static String sha(String text) {
        try {
            return SignedDomainManifestVerifier.sha256Hex(text.getBytes("UTF-8"));
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    @Test
    public void passesOnlyOnOkWithTheCurrentOrNextCanary() {
        int port = server.getAddress().getPort();
        // 200 with the next canary passes, showing the next hash is accepted as well as the
        // current one.
        status = 200;
        body = TestManifests.NEXT_CANARY;
        ProbeResult passed = probe("localhost", port);
        assertEquals(ProbeResult.PASSED, passed.reason);
        assertEquals(sha(TestManifests.NEXT_CANARY), passed.observedSha256);

        // Any other body at 200 is a mismatch that still reports the status and the body's hash.
        body = "someone else's page";
        ProbeResult mismatch = probe("localhost", port);
        assertEquals(ProbeResult.CANARY_MISMATCH, mismatch.reason);
        assertEquals(200, mismatch.httpStatus);
        assertEquals(sha(body), mismatch.observedSha256);

        // The non-200 status is reported as HTTP_STATUS even though the body is the current
        // canary, because the probe never reads the body in that case.
        status = 503;
        body = TestManifests.CURRENT_CANARY;
        ProbeResult unavailable = probe("localhost", port);
        assertEquals(ProbeResult.HTTP_STATUS, unavailable.reason);
        assertEquals(503, unavailable.httpStatus);
    }

    @Test
    public void reportsTlsAndNetworkFailuresWithoutStatus() throws Exception {
        // The certificate names localhost only, so the same server under its address fails TLS.
        ProbeResult tls = probe("127.0.0.1", server.getAddress().getPort());
        assertEquals(ProbeResult.TLS_ERROR, tls.reason);
        assertEquals(0, tls.httpStatus);

        // Binding and then stopping a plain server yields a port that was just free. Connecting to
        // it is expected to be refused and reported as a network error with status 0.
        HttpServer closed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        int closedPort = closed.getAddress().getPort();
        closed.stop(0);
        ProbeResult refused = probe("localhost", closedPort);
        assertEquals(ProbeResult.NETWORK_ERROR, refused.reason);
        assertEquals(0, refused.httpStatus);
    }
}
