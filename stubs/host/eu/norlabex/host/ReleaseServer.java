/*
 * Stand-in for the release server wallet-downloads.example: HTTPS on 127.0.0.1 port 443 serving
 * the files of a folder, which a test or the start fills with the feed and APKs. The build makes
 * its key, a trust store holding its certificate and a hosts file that names this machine; the
 * JVM gets them through jdk.net.hosts.file and javax.net.ssl.trustStore, so the app's URL and
 * checks stay as they are.
 */
package eu.norlabex.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    private static File folder;

    private ReleaseServer() {}

    /** Starts the server on first use and returns the folder it serves, as the URL path's root. */
    public static synchronized File folder() throws Exception {
        if (folder != null) return folder;
        char[] password = WalletHost.password();
        KeyStore keys = WalletHost.keys();
        KeyStore server = KeyStore.getInstance("PKCS12");
        server.load(null, null);
        server.setKeyEntry("server", keys.getKey("server", password), password, keys.getCertificateChain("server"));
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(server, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        File root = Files.createTempDirectory("wallet-downloads").toFile();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        https.start();
        return folder = root;
    }
}
