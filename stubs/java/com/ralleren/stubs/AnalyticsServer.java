package com.ralleren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK's analytics server, which is not here: a small HTTPS server on this
 * machine at the SDK's analytics address. It takes the SDK's POST, answers 200 to a JSON body and
 * 400 to anything else, prints each upload and keeps its JSON. It serves the key pair that the
 * build makes, the same file that the test JVM trusts (javax.net.ssl.trustStore).
 */
public class AnalyticsServer implements HttpHandler {

    private final HttpsServer server;
    private final List<JSONObject> uploads = new CopyOnWriteArrayList<>();

    public AnalyticsServer(String address) throws IOException, GeneralSecurityException {
        URL url = new URL(address);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(url.getPath(), this);
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                uploads.add(new JSONObject(body));
                status = 200;
            } catch (JSONException ignored) {
            }
        }
        System.out.println("[analytics] " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + " -> " + status + "\n" + body);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The JSON of each upload answered with 200, in the order received. */
    public List<JSONObject> getUploads() {
        return uploads;
    }

    public void stop() {
        server.stop(0);
    }
}
