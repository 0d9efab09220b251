/*
 * Uses keytool to make a self-signed RSA certificate whose name and SAN are localhost, and serves
 * it from an HttpsServer on a free loopback port that answers 200 with no body. It then checks
 * that the sync and async clients from HttpClientFactory get 200 only when built for "localhost"
 * without requiring a trusted root. Building a client for another host name, or requiring a
 * trusted root, makes the same request fail.
 */
package com.ixnotec.samples.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The clients reach a local TLS server whose self-signed certificate names localhost only when
 * made for that host name and without asking for a trusted root.
 */
class HttpClientFactoryTest {

    private static HttpsServer server;
    private static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // The keystore is deleted first, so keytool creates a fresh pair instead of failing on an
        // alias left from an earlier run.
        Path keystore = Files.createDirectories(Path.of("target", "test-work")).resolve("localhost.p12");
        Files.deleteIfExists(keystore);
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers are given, so the server asks for no client certificate.
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port. The URL then uses the host name localhost so it
        // matches the certificate's name.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        url = "https://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static int get(String hostname, boolean requiresTrustedRoot) throws Exception {
        try (CloseableHttpClient client = HttpClientFactory.createHttpClient(hostname, requiresTrustedRoot)) {
            return client.execute(new HttpGet(url)).getStatusLine().getStatusCode();
        }
    }

    private static int getAsync(String hostname, boolean requiresTrustedRoot) throws Exception {
        try (CloseableHttpAsyncClient client = HttpClientFactory.createHttpAsyncClient(hostname, requiresTrustedRoot)) {
            client.start();
            // With no callback, execute returns a Future; get waits for it and wraps any failure
            // in an ExecutionException.
            return client.execute(new HttpGet(url), null).get().getStatusLine().getStatusCode();
        }
    }

    @Test
    void clientRefusesAnotherHostNameAndAnUntrustedRoot() throws Exception {
        assertEquals(200, get("localhost", false));
        // A client built for another host name rejects the certificate, which names only
        // localhost.
        assertThrows(IOException.class, () -> get("speech.service.example", false));
        // Requiring a trusted root fails, because nothing trusts the self-signed certificate.
        assertThrows(IOException.class, () -> get("localhost", true));
        // a client made for another host afterwards leaves this one's host name as it was
        try (CloseableHttpClient client = HttpClientFactory.createHttpClient("localhost", false)) {
            HttpClientFactory.createHttpClient("speech.service.example", false).close();
            assertEquals(200, client.execute(new HttpGet(url)).getStatusLine().getStatusCode());
        }
    }

    @Test
    void asyncClientRefusesAnotherHostNameAndAnUntrustedRoot() throws Exception {
        assertEquals(200, getAsync("localhost", false));
        assertThrows(ExecutionException.class, () -> getAsync("speech.service.example", false));
        assertThrows(ExecutionException.class, () -> getAsync("localhost", true));
    }
}
