/*
 * Runs HttpGetRequest against a local HTTPS server and checks both what reaches the server and
 * what comes back. A self-signed key pair is made with the JDK's keytool, and the same store
 * serves as both key and trust material. That TLS context is installed as the default socket
 * factory for HttpsURLConnection and the old one is restored afterwards, so the request trusts
 * this server while the test runs. The server handler records the method, raw query and API key
 * header of the request it serves.
 */
package net.jalvovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpGetRequestTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void executeSendsQueryAndHeadersOverHttps() throws Exception {
        String store = tmp.getRoot() + "/server.p12";
        char[] pass = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero exit means no store was written, so the test stops here instead of failing
        // later while loading it.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        String[] seen = new String[3];
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The context matches /geo and every path below it, so /geo/missing also reaches this
        // handler and gets 404.
        server.createContext("/geo", exchange -> {
            seen[0] = exchange.getRequestMethod();
            seen[1] = exchange.getRequestURI().getRawQuery();
            seen[2] = exchange.getRequestHeaders().getFirst("X-Api-Key");
            byte[] body = "{\"city\":\"臺北\"}".getBytes(StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes rather than string characters, because each of the two
            // city characters takes three bytes.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/geo") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            String base = "https://127.0.0.1:" + server.getAddress().getPort();
            // A LinkedHashMap keeps insertion order, and the expected query depends on it.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("q", "taipei");
            params.put("empty", null);
            // Parameters are joined with & after the query already in the URL, and the null value
            // is sent as empty. Of the two header values, the later one is the first the server
            // sees.
            HttpResponse response = new HttpGetRequest(base + "/geo?k=1", params)
                    .addHeader("X-Api-Key", "old").addHeader("X-Api-Key", "secret").execute();

            assertEquals(200, response.statusCode);
            // The payload is decoded as UTF-8, so the multi-byte characters come back intact.
            assertEquals("{\"city\":\"臺北\"}", response.payload);
            assertArrayEquals(new String[] {"GET", "k=1&q=taipei&empty=", "secret"}, seen);
            // An error status gives no body stream, so execute throws instead of answering.
            assertThrows(IOException.class, () -> new HttpGetRequest(base + "/geo/missing", params).execute());
        } finally {
            // The default factory is process-wide, so restoring it in finally keeps it from
            // leaking into later tests.
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            server.stop(0);
        }
    }
}
