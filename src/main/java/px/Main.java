/*
 * Starts a JavaFX window that reads customer numbers and an auth value from px.cnf. It then either
 * mails files through EmailSender or loads a web page that gets the ini's encrypted text. start
 * picks the customer number, doTransfer chooses the path from the optional ini named by the first
 * argument, and doTask runs the mail send off the UI thread while swapping the Fx wait, success
 * and error scenes. Without a readable ini the user picks one file under 10 MB; with one, the ini
 * and the files it lists are sent, or its encrypted text goes to a URL from Conf.
 */
package px;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import px.email.EmailSender;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        final File cnfFile = new File("px.cnf");

        primaryStage.getIcons().add(
                new Image(Objects.requireNonNull(getClass().getResourceAsStream("icon.png"))));

        // Shows a message scene and stops when px.cnf is absent from the working directory, before
        // any arguments or config are read.
        if(!cnfFile.exists()){
            primaryStage.setScene(new Scene(
                new Label("Konfigurationdatei " + cnfFile.getAbsolutePath() + " konnte nicht gefunden werden!")
                ,800,200));
            primaryStage.show();
            return;
        }

        final Path iniFilePath;
        // The first raw argument, if present, is taken as the ini path; doTransfer checks later
        // whether it is readable.
        if(!getParameters().getRaw().isEmpty()) {
            iniFilePath = Paths.get(getParameters().getRaw().get(0));
        } else {
            iniFilePath = null;
        }

        // px.cnf must have at least two lines: the customer number or comma-separated numbers,
        // then the auth value. With fewer lines nextLine throws.
        final Scanner s = new Scanner(cnfFile);
        final String pxIDs = s.nextLine();
        final String auth = s.nextLine();
        s.close();

        // With several numbers, such as "100,200", one button per number is shown and the transfer
        // starts only on click. split keeps spaces, so "100, 200" yields " 200".
        if(pxIDs.contains(",")) {
            final VBox layout = Fx.getLayout(true);
            layout.getChildren().add(Fx.getLabel("Bitte wählen Sie Ihre Kundennummer.", Fx.FONT_SIZE));
            final HBox btnLayout = new HBox(20);
            Arrays.asList(pxIDs.split(",")).forEach(nr -> {
                final Button btn = new Button(nr);
                btn.setMinWidth(100);
                btn.setOnAction(e -> doTransfer(nr,auth,iniFilePath,primaryStage));
                btnLayout.getChildren().add(btn);
            });
            layout.getChildren().add(btnLayout);
            primaryStage.setScene(new Scene(layout, 800, 400));
            primaryStage.show();
        } else {
            doTransfer(pxIDs,auth,iniFilePath,primaryStage);
        }

    }

    /**
     * Sets scenes directly, so it must run on the JavaFX thread. Any exception outside the button
     * handlers, including reading or rewriting the ini, is rethrown wrapped in RuntimeException.
     */
    public static void doTransfer(final String pxID,final String auth, final Path iniFilePath, final Stage primaryStage) {

        try {
            // Set before the one-argument Crypto.encrypt call further down.
            Crypto.setDefaultKey(auth);

            // Joins four bracketed fields: the fixed tag, pxID, the current time to the minute and
            // auth. The same subject is used for the send and for the error log mail.
            final String subject = "[PX-FARC-ABR]"
                    + "[" + pxID + "]"
                    + "[" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")) + "]"
                    + "["+auth+"]";

            // Keine INI-Übergabe;
            if(iniFilePath == null || !Files.isReadable(iniFilePath)) {
                final VBox layout = Fx.getLayout(true);
                layout.getChildren().add(new Label("Kommentar:"));
                final TextArea kommentar = new TextArea();
                layout.getChildren().add(kommentar);
                primaryStage.setTitle(" - Dateiversand");
                final FileChooser fileChooser = new FileChooser();
                final Button btnFC = new Button("Datei auswählen und senden");
                btnFC.setOnAction(e -> {
                    File selectedFile = fileChooser.showOpenDialog(primaryStage);

                    if (selectedFile != null) {
                        // Integer division rounds down to whole MiB. So 10,485,759 bytes gives 9
                        // and is sent, while 10,485,760 bytes gives 10 and is rejected.
                        long filesize = selectedFile.length()/(1024*1024);
                        if(filesize < 10) {
                            final ArrayList<String> dateien = new ArrayList<>();
                            dateien.add(selectedFile.getAbsolutePath());
                            // In this path a failure only shows the error scene; unlike the ini
                            // path, no log mail is sent.
                            final Consumer<Exception> fehler = ei -> {
                                primaryStage.setScene(Fx.getErrorScene(primaryStage,"FEHLER BEIM SENDEN DER DATEI!"));
                                ei.printStackTrace();
                            };
                            try {
                                // The mail body is the file name, a blank line, then the comment
                                // text as it stands at click time.
                                doTask(primaryStage,
                                        subject,
                                        (selectedFile.getName() + "\r\n\r\n" + kommentar.getText()),
                                        dateien,
                                        fehler
                                );
                            } catch (Exception ei) {
                                fehler.accept(ei);
                            }

                        } else {
                            primaryStage.setScene(Fx.getErrorScene(primaryStage,"DATEI ZU GROß (MAX. 10MB)"));
                        }
                    } else {
                        primaryStage.setScene(Fx.getErrorScene(primaryStage,"KEINE DATEI AUSGEWÄHLT!"));
                    }
                });
                layout.getChildren().add(btnFC);
                Scene scene = new Scene(layout, 800, 400);
                primaryStage.setScene(scene);
                primaryStage.show();
                return;
            }

            // The ini is read as windows-1252 and rejoined with "\n", so the text that is
            // encrypted or logged uses "\n" line breaks whatever the file used.
            final List<String> lines = Files.readAllLines(iniFilePath, Charset.forName("windows-1252"));

            final String ini = String.join("\n",lines);

            // This is a substring check anywhere in the text, so any line containing the word
            // selects the web page path.
            if(ini.contains("RECHNUNGSEMPFAENGER")) {
                final String ini_enc = Crypto.encrypt(ini);
                // The encrypted string becomes bytes in the platform default charset and is
                // Base64-encoded. It is then URL-encoded alongside the other two query parameters.
                final String ini_enc_base64 = Base64.getEncoder().encodeToString(ini_enc.getBytes());
                String url = Conf.getUrlAkp() + "?px=" + URLEncoder.encode(pxID, StandardCharsets.UTF_8)
                        + "&auth=" + URLEncoder.encode(auth, StandardCharsets.UTF_8)
                        + "&akp=" + URLEncoder.encode(ini_enc_base64, StandardCharsets.UTF_8);
                WebView webView = new WebView();
                webView.getEngine().load(url);
                VBox vBox = new VBox(webView);
                Scene scene = new Scene(vBox, 800, 400);
                primaryStage.setTitle(" - Ankaufprüfung");
                primaryStage.setScene(scene);
            } else {

                String datei = null;
                final ArrayList<String> dateien = new ArrayList<>();
                dateien.add(iniFilePath.toString());
                // DATEI and ANLAGE lines add the text after their last '=' as file paths, after
                // the ini itself; for example, "ANLAGE1=x=y.pdf" yields "y.pdf". With several
                // DATEI lines, the last one becomes the body text.
                for(String line:lines) {
                    if(line.startsWith("DATEI")) {
                        datei = line.substring(line.lastIndexOf("=")+1);
                        dateien.add(datei);
                    }

                    if(line.startsWith("ANLAGE")) {
                        dateien.add(line.substring(line.lastIndexOf("=")+1));
                    }
                }
                // If no DATEI line exists, this is null, and the mail body then starts with the
                // text "null".
                final String content = datei;

                final VBox layout = Fx.getLayout(true);
                layout.getChildren().add(Fx.getLabel("Bitte geben Sie hier Ihren optionalen Abrechnungskommentar ein:", Fx.FONT_SIZE));
                final TextArea kommentar = new TextArea();
                layout.getChildren().add(kommentar);
                primaryStage.setTitle(" - Abrechnungsdatei");
                final Button btn = new Button("Abrechnung senden");
                btn.setOnAction(e -> {
                    final Consumer<Exception> fehler = ei -> {
                        // In this path a failure also mails the ini text and the exception through
                        // sendLogMail before the error scene is set.
                        EmailSender.sendLogMail(subject + " # FEHLER BEIM SENDEN", ini, ei);
                        primaryStage.setScene(Fx.getErrorScene(primaryStage,"FEHLER BEIM SENDEN DER ABRECHNUNGSDATEI!"));
                        ei.printStackTrace();
                    };
                    try {
                        doTask(primaryStage,
                                subject,
                                (content + "\r\n\r\n" + kommentar.getText()),
                                dateien,
                                fehler
                        );
                    } catch (Exception ei) {
                        fehler.accept(ei);
                    }
                });
                layout.getChildren().add(btn);
                Scene scene = new Scene(layout, 800, 400);
                primaryStage.setScene(scene);
            }
            primaryStage.show();

            // Runs as soon as the scene is shown, for both ini paths, before and regardless of any
            // send. Every "READY=0" in any line becomes "READY=1".
            List<String> replaced = lines.stream()
                    .map(line -> line.replaceAll("READY=0", "READY=1"))
                    .collect(Collectors.toList());

            // Datei mit den neuen Inhalten schreiben
            Files.write(iniFilePath, replaced, Charset.forName("windows-1252"));

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the mail on a new thread so the UI stays responsive, and shows the wait scene in the
     * meantime. A failure there is handed to fehler.
     */
    public static void doTask(final Stage primaryStage, final String subject, final String content, final ArrayList<String> atts,
                              final Consumer<Exception> fehler) {
        final Task<Void> task = new Task<Void>() {
            {
                // Both handlers run on the JavaFX application thread after this call has already
                // set the wait scene, so the success or error scene replaces it.
                setOnSucceeded(e -> primaryStage.setScene(Fx.getSuccessScene(primaryStage)));
                setOnFailed(e -> fehler.accept((Exception) getException()));
            }
            @Override
            protected Void call() {
                try {
                    EmailSender.sendAbrMail(subject,content,atts);
                } catch (Exception ex) {
                    // Wrapping makes the task fail, so onFailed hands fehler this
                    // RuntimeException, with the mail error as its cause.
                    throw new RuntimeException(ex);
                }
                return null;
            }
        };

        new Thread(task).start();
        primaryStage.setScene(Fx.getWaitScene(primaryStage));
    }

    public static void main(String[] args) {
        launch(args);
    }
}
