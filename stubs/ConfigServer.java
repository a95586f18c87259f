/*
 * Stand-in for the remote config server and the purchase-check portal, for this machine only.
 * HTTPS on 127.0.0.1 with a self-signed certificate made at start with the JDK's keytool.
 * GET /client.cnf answers URL.PX.AKP (this server's own /akp page) and PX.TO.ABR (the recipient
 * given at start), each encrypted at every request with Conf's pass phrase through px.Crypto.
 * GET /akp?px=..&auth=..&akp=.. decodes the URL-encoded values, decrypts akp with auth and shows
 * the customer number and the INI.
 * Run: java -cp target/classes stubs/ConfigServer.java [recipient]   (see stubs/start)
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import px.Conf;
import px.Crypto;

public class ConfigServer {

    private static final char[] STORE_PASS = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        final Path keyStore = Paths.get("target", "stub-keystore.p12").toAbsolutePath();
        final HttpsServer server = start(8443, args.length > 0 ? args[0] : "abr@localhost", keyStore);
        System.out.println("ConfigServer: https://127.0.0.1:" + server.getAddress().getPort() + "/client.cnf");
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one); its certificate goes to keyStore. */
    public static HttpsServer start(int port, String recipient, Path keyStore) throws Exception {
        Files.deleteIfExists(keyStore);
        final Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", new String(STORE_PASS)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, STORE_PASS);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASS);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        final Field field = Conf.class.getDeclaredField("passPhrase");
        field.setAccessible(true);
        final String passPhrase = (String) field.get(null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final String portal = "https://127.0.0.1:" + server.getAddress().getPort() + "/akp";
        server.createContext("/client.cnf", exchange -> answer(exchange, "text/plain",
                () -> "URL.PX.AKP=" + Crypto.encrypt(passPhrase, portal) + "\n"
                        + "PX.TO.ABR=" + Crypto.encrypt(passPhrase, recipient) + "\n"));
        server.createContext("/akp", exchange -> answer(exchange, "text/html", () -> {
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            final String encrypted = new String(Base64.getDecoder().decode(query.get("akp")), StandardCharsets.UTF_8);
            final String ini = Crypto.decrypt(query.get("auth"), encrypted);
            return "<html><body><h2>Ankaufprüfung Kundennummer " + escape(query.get("px")) + "</h2><pre>"
                    + escape(ini) + "</pre></body></html>";
        }));
        server.start();
        return server;
    }

    /** The URL-decoded values of a raw query such as px=..&auth=..&akp=.., as the portal reads them. */
    public static Map<String, String> query(String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            final int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String type, Callable<String> body) throws IOException {
        byte[] bytes;
        int status = 200;
        try {
            bytes = body.call().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            type = "text/plain";
            bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
