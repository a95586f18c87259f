/*
 * Builds the JavaFX layouts and the fixed 800x400 success, wait and error scenes that the app
 * switches between. Each scene nests a coloured, rounded sub-box made by getLayout(false) inside
 * an outer white box from getLayout(true), which shows the bundled logo first. The success and
 * error scenes add a button that closes the stage passed in.
 */
package px;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class Fx {

    public static final int FONT_SIZE = 20;


    /**
     * Returns a white VBox with 10/40/20/40 padding and 20px spacing. With mitLogo set, logo.png
     * is loaded from this package's resources and added as the first child; a missing resource
     * fails with NullPointerException from requireNonNull.
     */
    public static VBox getLayout(final boolean mitLogo) {
        VBox layout = new VBox();
        layout.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        layout.setPadding(new Insets(10,40,20,40));
        layout.setSpacing(20);

        if(mitLogo) {
            Image image = new Image(Objects.requireNonNull(Fx.class.getResourceAsStream("logo.png")));
            Label logo = new Label();
            logo.setGraphic(new ImageView(image));
            layout.getChildren().add(logo);
        }
        return layout;
    }

    /**
     * Uses the default font family at the given size, so callers only choose the size.
     */
    public static Label getLabel(final String text, int size) {
        Label label = new Label(text);
        label.setFont(Font.font(Font.getDefault().getFamily(), size));
        return label;
    }

    public static Scene getSuccessScene(final Stage primaryStage) {
        Button clsBtn = new Button("Schließen");
        clsBtn.setOnAction(e -> primaryStage.close());

        VBox successLayout = getLayout(true);
        VBox subLayout = getLayout(false);
        subLayout.setMinHeight(200);
        subLayout.setBackground(new Background(
                new BackgroundFill(Color.MEDIUMSEAGREEN, new CornerRadii(5), Insets.EMPTY)));
        // The empty label works as a top spacer. Here it is size 10, smaller than the FONT_SIZE
        // spacer in the wait and error scenes.
        subLayout.getChildren().add(getLabel("",10));
        subLayout.getChildren().add(getLabel("Die Datei wurde erfolgreich gesendet.", FONT_SIZE));
        subLayout.getChildren().add(getLabel("Sie können das Fenster jetzt schließen!", FONT_SIZE));
        subLayout.getChildren().add(clsBtn);
        successLayout.getChildren().add(subLayout);
        return new Scene(successLayout, 800, 400);
    }

    /**
     * Has no button, so nothing in the scene lets the user leave it; doTask replaces it when the
     * send task succeeds or fails.
     */
    public static Scene getWaitScene(final Stage primaryStage) {
        VBox waitLayout = getLayout(true);
        VBox subLayout = getLayout(false);
        subLayout.setMinHeight(200);
        subLayout.setBackground(new Background(
                new BackgroundFill(Color.ALICEBLUE, new CornerRadii(5), Insets.EMPTY)));

        subLayout.getChildren().add(getLabel("",FONT_SIZE));
        subLayout.getChildren().add(getLabel("Bitte warten, die Übertragung läuft...",FONT_SIZE));
        waitLayout.getChildren().add(subLayout);
        return new Scene(waitLayout, 800, 400);
    }

    /**
     * Main sets this scene with a short message after a file check or a send fails.
     */
    public static Scene getErrorScene(final Stage primaryStage, final String error) {
        Button clsBtn = new Button("Schließen");
        clsBtn.setOnAction(e -> primaryStage.close());

        VBox errorLayout = getLayout(true);
        VBox subLayout = getLayout(false);
        subLayout.setMinHeight(200);
        subLayout.setBackground(new Background(
                new BackgroundFill(Color.CRIMSON, new CornerRadii(5), Insets.EMPTY)));
        subLayout.getChildren().add(getLabel("",FONT_SIZE));
        subLayout.getChildren().add(getLabel(error,FONT_SIZE));
        subLayout.getChildren().add(clsBtn);
        errorLayout.getChildren().add(subLayout);
        return new Scene(errorLayout, 800, 400);
    }
}
