/*
 * Stand-in for the edge config server (signed domain manifest, pid and support documents) and
 * for the gateways' canary endpoint, which cannot be reached here. It answers HTTPS on
 * 127.0.0.1:443 for every host name and serves the files under the data folder unchanged, by
 * request path; anything else is 404. Run from source with the JDK alone:
 *   java stubs/EdgeStub.java DATA_DIR KEYSTORE.p12 PASSWORD
 * stubs/start-app.sh makes the key pair and points the app at it.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EdgeStub {
    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args[0]).toAbsolutePath().normalize();
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = data.resolve("." + exchange.getRequestURI().getPath()).normalize();
            boolean found = "GET".equals(exchange.getRequestMethod())
                    && file.startsWith(data) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found\n".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", found ? mediaType(body) : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println("stub: " + exchange.getRequestMethod() + " https://"
                    + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
        });
        server.start();
        System.out.println("stub: serving " + data + " on https://127.0.0.1:443");
    }

    /** The media type from the file's own first bytes. */
    private static String mediaType(byte[] body) {
        String start = new String(body, 0, Math.min(8, body.length), StandardCharsets.ISO_8859_1);
        if (start.equals("OCMSDMF1")) return "application/vnd.ocms.domain-manifest";
        if (start.startsWith("{")) return "application/json";
        return "text/plain";
    }
}
