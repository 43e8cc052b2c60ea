package com.ralbetra.x1;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the access-key validation and device-token servers: HTTPS on this machine, with a
 * certificate made for www.keyless.test, which the test hosts file points here. It keeps each
 * request's path and body, and answers every request with the given text.
 */
class HttpsStandIn implements AutoCloseable {
    /**
     * Each entry is the path, a space and the UTF-8 body; it is added only after the answer was
     * sent, so a poll may wait.
     */
    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final HttpsServer server;

    HttpsStandIn(String answer) throws Exception {
        // The keystore goes to a path beside the temp file, one that does not exist yet.
        File store = new File(File.createTempFile("standin", "").getPath() + ".p12");
        char[] password = "standin".toCharArray();
        // waitFor keeps the load below from running before keytool has written the keystore; the
        // key is valid for two days.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "standin", "-keyalg", "RSA", "-dname", "CN=www.keyless.test",
                "-ext", "SAN=dns:www.keyless.test", "-validity", "2").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The keystore also serves as trust store, so clients using this context accept the
        // self-signed certificate.
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Process-wide: every HttpsURLConnection opened afterwards in this JVM uses this factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system choose a free port, and backlog 0 leaves the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String request = exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // An empty answer gives length 0, which this server sends as a chunked reply whose
            // body ends when the exchange closes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            requests.add(request);
        });
        server.start();
    }

    /** The app variant's domain that leads to this server. */
    String domain() {
        // The port is the one chosen when the server was bound.
        return "keyless.test:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
