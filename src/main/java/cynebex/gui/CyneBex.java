/*
 * Runs the JavaFX application: the primary stage first shows the login form, and showViewer later
 * replaces it with a new decorated stage that holds the viewer form. Both paths go through
 * loadFxml, which builds a scene from an FXML resource, installs it on the stage held in the stage
 * field and returns the form's controller. The stage field therefore names the current window, and
 * imageWatcher keeps the viewer controller's model so that close handlers can reach its background
 * watch task.
 */
package cynebex.gui;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import cynebex.ViewerUtils;

public class CyneBex extends Application {

    /**
     * Current window; loadFxml installs each new scene here, and showViewer replaces it with the
     * decorated stage.
     */
    private Stage stage;
    private ImageWatcher imageWatcher;

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public ImageWatcher getImageWatcher() {
        return imageWatcher;
    }

    public void setImageWatcher(ImageWatcher imageWatcher) {
        this.imageWatcher = imageWatcher;
    }

    public void start(Stage primaryStage) {
        try {
            // Closing the login window ends the whole process, not just the JavaFX toolkit.
            primaryStage.setOnCloseRequest(event -> {
                Platform.exit();
                System.exit(0);
                imageWatcher.watchFuture.cancel(true);
            });
            this.stage = primaryStage;
            // showLogin runs before the first show because initStyle is only accepted on a stage
            // that has never been shown.
            showLogin();
            primaryStage.show();
        } catch (Exception ex) {
            Logger.getLogger(CyneBex.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void showAlert(String title, String head, final String content, Alert.AlertType alertType) {

        final Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(head);
        alert.setContentText(content);
        alert.showAndWait();
    }

    public void showLogin() {
        try {
            // loadFxml must run first: it sets the stage's scene, which the next lines hand to the
            // controller and make transparent.
            LoginController login = (LoginController) loadFxml("login.fxml");
            login.setApplication(this);
            login.setLoginScene(stage.getScene());
            stage.setTitle("PBRViewer");
            stage.initStyle(StageStyle.TRANSPARENT);
            stage.getScene().setFill(null);
            stage.setResizable(false);
        } catch (Exception ex) {
            Logger.getLogger(CyneBex.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void showViewer() {
        try {
            stage.hide();
            // The viewer form is first loaded into the hidden login stage, which gives it a scene
            // sized to the form.
            AngleViewController viewer = (AngleViewController) loadFxml("viewer.fxml");
            imageWatcher = viewer.getModel();

            Stage newStage = new Stage();
            newStage.initStyle(StageStyle.DECORATED);

            // A shown stage cannot be restyled, so the scene moves to a new decorated stage; it is
            // detached first because a scene may belong to only one window at a time.
            Scene scene = stage.getScene();
            stage.setScene(null);
            newStage.setScene(scene);

            newStage.setTitle("PBRViewer");
            newStage.getIcons().add(new Image(ViewerUtils.class.getResourceAsStream("images/logo.png")));
            stage = newStage;

            stage.setResizable(false);

            stage.setOnCloseRequest(event -> {

                Platform.exit();
                System.exit(0);
                imageWatcher.watchFuture.cancel(true);
            });
            // The controller receives the application and the scene only once they sit on the new
            // stage.
            viewer.setApplication(this);
            viewer.setScene(stage.getScene());

            newStage.show();

        } catch (Exception ex) {
            Logger.getLogger(CyneBex.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Location is set so relative references inside the FXML resolve; the root must be an
     * AnchorPane, and the scene takes its preferred size. Load failures are only logged, so the
     * returned controller can then be null.
     */
    private Initializable loadFxml(String fxml) throws Exception {
        FXMLLoader loader = new FXMLLoader();
        InputStream in = CyneBex.class.getResourceAsStream(fxml);
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        loader.setLocation(CyneBex.class.getResource(fxml));
        try {
            AnchorPane page = loader.load(in);
            Scene scene = new Scene(page, page.getPrefWidth(), page.getPrefHeight());
            stage.setScene(scene);
            stage.sizeToScene();
            stage.centerOnScreen();
            scene.getStylesheets().add("http://fonts.googleapis.com/css?family=Roboto:700,400");
            scene.setFill(null);

        } catch (Exception e) {
            Logger.getLogger(CyneBex.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            in.close();
        }
        return loader.getController();
    }

    public static void main(String[] args) {
        Application.launch(CyneBex.class, (String[]) null);
    }
}
