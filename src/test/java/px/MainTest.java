/*
 * Drives Main end to end, running every interaction on the JavaFX thread through fx. The config
 * server from ConfTest serves Conf, and GreenMail accepts SMTP on the port from the px.smtp.port
 * property. Tests either start Main as an application with a px.cnf in the working directory or
 * call Main.doTransfer directly with an INI file. They then inspect the scene by style class, the
 * received mails and the rewritten INI.
 */
package px;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpsServer;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import stubs.ConfigServer;

/** Runs the jobs on the JavaFX thread, against the stand-in config server and GreenMail. */
class MainTest {

    /**
     * INI files are written and read in this charset, so the umlauts in their values also test
     * that Main keeps it.
     */
    private static final Charset INI_CHARSET = Charset.forName("windows-1252");
    /**
     * This is a relative path, so it is the file that Main's startup message names by its absolute
     * path.
     */
    private static final Path CNF = Paths.get("px.cnf");

    /**
     * Authentication is disabled so that the application can send without credentials.
     */
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(
            new ServerSetup(Integer.getInteger("px.smtp.port"), "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    private static HttpsServer server;
    private static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        server = ConfTest.startConfigServer();
        stage = FxToolkit.registerPrimaryStage();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(0);
        Files.deleteIfExists(CNF);
    }

    /**
     * Runs call on the FX thread; get waits at most 20 seconds and rethrows a failure inside call
     * as an ExecutionException.
     */
    private static <T> T fx(Callable<T> call) throws Exception {
        return WaitForAsyncUtils.asyncFx(call).get(20, TimeUnit.SECONDS);
    }

    /**
     * The customer number is always 11, which reappears as [11] in the mail subject and as px=11
     * in the portal query.
     */
    private static void transfer(Path ini, String auth) throws Exception {
        fx(() -> {
            Main.doTransfer("11", auth, ini, stage);
            return null;
        });
    }

    /**
     * The text area and the button exist only after doTransfer has built the screen, so the two
     * steps must run in this order.
     */
    private static void send(Path ini) throws Exception {
        transfer(ini, "geheim");
        fx(() -> {
            ((TextArea) stage.getScene().getRoot().lookup(".text-area")).setText("Bitte prüfen");
            button("Abrechnung senden").fire();
            return null;
        });
    }

    /**
     * The label is polled because it may only appear after fire() has returned.
     */
    private static void waitForLabel(String text) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> fx(() -> stage.getScene().getRoot().lookupAll(".label")
                .stream().anyMatch(l -> ((Label) l).getText().equals(text))));
    }

    /**
     * If no button has this text, orElseThrow fails the test; the no-INI test uses this to assert
     * that the button exists.
     */
    private static Button button(String text) {
        return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> ((Button) b).getText().equals(text)).findFirst().orElseThrow();
    }

    @Test
    void startWithoutConfigNamesTheMissingFile() throws Exception {
        Files.deleteIfExists(CNF);
        FxToolkit.setupApplication(Main.class);
        // Without px.cnf, the scene root itself is expected to be a Label naming the missing file.
        assertEquals("Konfigurationdatei " + new File("px.cnf").getAbsolutePath() + " konnte nicht gefunden werden!",
                fx(() -> ((Label) stage.getScene().getRoot()).getText()));
    }

    @Test
    void startWithSeveralNumbersOffersOneButtonEach() throws Exception {
        // The first line lists the customer numbers separated by commas and the second is the auth
        // value; each number should get its own button, in order.
        Files.write(CNF, List.of("11,22", "geheim"));
        FxToolkit.setupApplication(Main.class);
        assertEquals(List.of("11", "22"), fx(() -> stage.getScene().getRoot().lookupAll(".button").stream()
                .map(b -> ((Button) b).getText()).collect(Collectors.toList())));

        fx(() -> {
            button("22").fire();
            return null;
        });
        assertEquals(" - Dateiversand", fx(stage::getTitle));
    }

    @Test
    void withoutIniTheFileSendScreenShowsAndNothingIsSent() throws Exception {
        transfer(null, "geheim");
        assertEquals(" - Dateiversand", fx(stage::getTitle));
        fx(() -> button("Datei auswählen und senden"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void billingIniIsMailedWithItsFilesAndMarkedReady(@TempDir Path dir) throws Exception {
        final Path datei1 = Files.writeString(dir.resolve("erste.txt"), "eins");
        // Unlike the other files, this one is expected to be attached as just zweite.txt, with its
        // path written at the top of the mail body.
        final Path datei2 = Files.writeString(dir.resolve("ordner\\zweite.txt"), "zwei");
        final Path anlage = Files.writeString(dir.resolve("anlage.txt"), "drei");
        final Path ini = dir.resolve("abr.ini");
        Files.write(ini, List.of("READY=0", "NAME=Müller", "DATEI1=" + datei1, "DATEI2=" + datei2, "ANLAGE1=" + anlage),
                INI_CHARSET);

        send(ini);
        waitForLabel("Die Datei wurde erfolgreich gesendet.");

        final MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals(ConfTest.RECIPIENT, mails[0].getAllRecipients()[0].toString());
        // Expected subject form: [PX-FARC-ABR][11][2024.01.31 09:05][geheim], with the send time
        // as yyyy.MM.dd HH:mm and the auth value last.
        assertTrue(mails[0].getSubject().matches("\\[PX-FARC-ABR]\\[11]\\[\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d]\\[geheim]"),
                mails[0].getSubject());
        final MimeMultipart parts = (MimeMultipart) mails[0].getContent();
        // The body is datei2's path, a blank line (CRLF CRLF), then the note typed into the text
        // area.
        assertEquals(datei2 + "\r\n\r\nBitte prüfen", parts.getBodyPart(0).getContent());
        final List<String> names = new ArrayList<>();
        for (int i = 1; i < parts.getCount(); i++) {
            names.add(parts.getBodyPart(i).getFileName());
        }
        // The INI itself is attached first, then each DATEI and ANLAGE entry in file order.
        assertEquals(List.of(ini.toString(), datei1.toString(), "zweite.txt", anlage.toString()), names);

        // Only READY changes, from 0 to 1; every other line keeps its text and position.
        assertEquals(List.of("READY=1", "NAME=Müller", "DATEI1=" + datei1, "DATEI2=" + datei2, "ANLAGE1=" + anlage),
                Files.readAllLines(ini, INI_CHARSET));
    }

    @Test
    void billingMailFailureShowsTheError(@TempDir Path dir) throws Exception {
        final Path ini = dir.resolve("abr.ini");
        Files.write(ini, List.of("READY=0"), INI_CHARSET);
        // With GreenMail stopped the SMTP connection fails, so the error label has to appear.
        greenMail.stop();

        send(ini);
        waitForLabel("FEHLER BEIM SENDEN DER ABRECHNUNGSDATEI!");
    }

    @Test
    void purchaseCheckOpensThePortalWithTheEncryptedIni(@TempDir Path dir) throws Exception {
        final Path ini = dir.resolve("akp.ini");
        // This INI is expected to go to the portal instead of by mail; a later assertion checks
        // that no mail arrived.
        Files.write(ini, List.of("READY=0", "RECHNUNGSEMPFAENGER=Grün GmbH"), INI_CHARSET);

        // The '+' in auth checks URL encoding, since an unencoded '+' would be decoded as a space.
        transfer(ini, "ge+heim");
        final String portal = ConfTest.url(server, "/akp") + "?";
        final Callable<String> location = () -> fx(() -> ((WebView) stage.getScene().getRoot()
                .lookup(".web-view")).getEngine().getLocation());
        // The page loads asynchronously, so the location is polled until it starts with the portal
        // URL.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> location.call().startsWith(portal));

        final Map<String, String> query = ConfigServer.query(location.call().substring(portal.length()));
        assertEquals("11", query.get("px"));
        assertEquals("ge+heim", query.get("auth"));
        // akp holds the Base64 of Crypto's output, encrypted with auth; the INI lines are joined
        // with \n and have no trailing newline.
        assertEquals("READY=0\nRECHNUNGSEMPFAENGER=Grün GmbH",
                Crypto.decrypt("ge+heim", new String(Base64.getDecoder().decode(query.get("akp")))));
        assertEquals(List.of("READY=1", "RECHNUNGSEMPFAENGER=Grün GmbH"), Files.readAllLines(ini, INI_CHARSET));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
