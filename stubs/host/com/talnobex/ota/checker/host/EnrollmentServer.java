/*
 * Stand-in for the two enrollment servers, se.enroll.service.example and
 * se.enroll-test.service.example, which cannot be had here. JDK only; runs on its own with
 *   java stubs/host/com/talnobex/ota/checker/host/EnrollmentServer.java [folder]
 * It serves HTTPS on 127.0.0.1:8443 with the folder's server.p12 (one certificate for both names,
 * issued by the CA that Constants.CA_SSL_CERT() pins) and answers a POST to
 * /service-enabler/enrollment/<SUID> with 204 when <folder>/<host>.txt lists that SUID for the
 * Host that the request named, and 404 when it does not. The lists are read at every request.
 */
package com.talnobex.ota.checker.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EnrollmentServer {

    static final String PATH = "/service-enabler/enrollment/";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/enrollment"));
        System.out.println("enrollment server stand-in listening on 127.0.0.1:8443");
    }

    public static HttpsServer start(Path folder) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(folder.resolve("server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext(PATH, exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String suid = exchange.getRequestURI().getPath().substring(PATH.length());
            int status = !"POST".equals(exchange.getRequestMethod()) ? 405
                    : isEnrolled(folder.resolve(host + ".txt"), suid) ? 204 : 404;
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    static boolean isEnrolled(Path list, String suid) throws IOException {
        return Files.isRegularFile(list)
                && Files.readAllLines(list).stream().anyMatch(line -> line.trim().equalsIgnoreCase(suid));
    }
}
