/*
 * Checks Conf against a local HTTPS config server: the server is started once for the class, and
 * its /client.cnf address is stored in the px.conf.url property before Conf's getters are expected
 * to return the decrypted remote values.
 */
package px;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

import stubs.ConfigServer;

class ConfTest {

    /**
     * The server returns this recipient encrypted; MainTest reuses it to check the mail recipient.
     */
    static final String RECIPIENT = "abr@localhost";

    private static HttpsServer server;

    /** Starts the stand-in config server on a free port and points px.conf.url at it. */
    static HttpsServer startConfigServer() throws Exception {
        // Port 0 picks a free port, and the keystore file is recreated at each start.
        final HttpsServer started = ConfigServer.start(0, RECIPIENT, Paths.get("test-keystore.p12").toAbsolutePath());
        System.setProperty("px.conf.url", url(started, "/client.cnf"));
        return started;
    }

    static String url(HttpsServer server, String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @BeforeAll
    static void start() throws Exception {
        server = startConfigServer();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void readsAndDecryptsTheRemoteValues() throws Exception {
        assertEquals(url(server, "/akp"), Conf.getUrlAkp());
        assertEquals(RECIPIENT, Conf.getToAbr());
    }

    @Test
    void unknownKeyThrows() {
        final RuntimeException e = assertThrows(RuntimeException.class, () -> Conf.getConfig("UNBEKANNT="));
        assertEquals("Konfig URL konnte nicht gelesen werden.", e.getMessage());
    }
}
