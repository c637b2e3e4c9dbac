/*
 * Stand-in for the two servers that can't be had here: the launch counter
 * (LaunchReporter.ENDPOINT, POST https://launch.example/app/launch.php) and the notice feed
 * (NoticeStore.FEED, GET https://notices.garden.example/mobile-notice.json). It serves both over
 * HTTPS on 127.0.0.1:443 with the build's self-signed keystore (target/stub.p12); the test JVM maps
 * both host names to 127.0.0.1 through stubs/hosts. It counts the launches it receives and serves
 * the notice JSON from the file it is given (stubs/notice.json unless a test points it elsewhere).
 */
package cz.cysalix.zahradavobraze;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class GardenServerStub {
    static final AtomicInteger LAUNCHES = new AtomicInteger();
    static volatile Path notice = Path.of("stubs", "notice.json");
    private static HttpsServer server;

    private GardenServerStub() {}

    /** Starts the stand-in once per JVM; later calls keep the running one. */
    static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/app/launch.php", x -> {
            if ("POST".equals(x.getRequestMethod())) LAUNCHES.incrementAndGet();
            reply(x, "POST".equals(x.getRequestMethod()) ? 200 : 405, new byte[0]);
        });
        s.createContext("/mobile-notice.json", x -> reply(x, 200, Files.readAllBytes(notice)));
        s.start();
        server = s;
    }

    private static void reply(HttpExchange x, int status, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
