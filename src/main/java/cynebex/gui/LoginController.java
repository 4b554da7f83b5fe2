/*
 * Controls the login form: initialize pre-fills the last saved login, entrar shows a progress
 * splash and checks the entered credentials on a background Task, and the close button shuts the
 * program down. The injected application must be the CyneBex instance, since both the task and
 * the close handler cast it to that type before passing it on or reading its image watcher.
 */
package cynebex.gui;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import app.credentials.Credentials;
import cynebex.Authenticator;
import cynebex.ViewerUtils;

public class LoginController extends AnchorPane implements Initializable{

    @FXML
    private TextField login;
    @FXML
    private PasswordField senha;
    @FXML
    public Button fechar;
    private Scene loginScene;
    private Pane splashPane;
    private ProgressBar progressBar;
    /**
     * Splash width in pixels; the progress bar is 20 narrower to leave room for the pane's
     * 10-pixel padding on each side.
     */
    private final static int splashWidth = 200;
	
    
    /**
     * Set by CyneBex before the form is used; cast back to CyneBex wherever it is read.
     */
    private Application application;

    public void setLoginScene(Scene scene){
        this.loginScene = scene;
    }
    
    public interface Callback{

        public void run();
    }    

    public void setApplication(Application app) {
        this.application = app;
    }

    @FXML
    public void entrar() throws IOException{
        
        // The splash pane and bar are built before showSplash, which reads them, and the task
        // starts only after showSplash has attached its state listener.
        this.progressBar = new ProgressBar();
        progressBar.setPrefWidth(splashWidth - 20);
        splashPane = new VBox();
        splashPane.getChildren().addAll(progressBar);
        splashPane.setStyle(
            "-fx-padding: 10; " +
            "-fx-background-color: rgba(0, 0, 0, 0);"
        );
        splashPane.setEffect(new DropShadow(10,Color.GRAY));

        Task task = new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                // Runs on a worker thread; when isComplete is false no authentication happens and
                // the task still finishes normally.
                Credentials lm = new Credentials(login.getText(),senha.getText());
                if(lm.isComplete()){
                    // The login is saved before authenticating so initialize can pre-fill it next
                    // time, whatever the outcome.
                    ViewerUtils.saveProperty("login", lm.getLogin());
                    
                    String mac = ViewerUtils.getMacAddress();
                    // Dashes are stripped, so a value like AA-BB-CC becomes AABBCC.
                    String _mac = mac.replace("-", "");
                    lm.setMac(_mac);
                    
                    Authenticator auth = new Authenticator(lm);
                    auth.authenticate((CyneBex) application);
                }else{
                   
                   Platform.runLater(() -> CyneBex.showAlert("Erro ao Logar", null, "Por favor, preencha todos os campos!", Alert.AlertType.ERROR));
                }
                return null;
            }
        };
        
        showSplash(task);
        new Thread(task).start();
    }

       
    @FXML
    public void handleCloseButtonAction(ActionEvent event)
    {
        // Closes the form, then on the JavaFX thread cancels the watch task when a viewer and its
        // task exist, and ends the process.
        Stage stage = (Stage) fechar.getScene().getWindow();
        stage.close();
        
        Platform.runLater(() -> {
            if(((CyneBex)application).getImageWatcher()!=null){
                if(((CyneBex)application).getImageWatcher().watchFuture!=null){
                    ((CyneBex)application).getImageWatcher().watchFuture.cancel(true);
                }
            }
            
            System.exit(0);
            Platform.exit();
            
        });
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Pre-fills the saved login when one exists; focusing the password is deferred because the
        // form is not yet shown while initialize runs.
        String l = null;
        try {
            l = ViewerUtils.readProperty("login");
        } catch (IOException ex) {
            Logger.getLogger(LoginController.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (l != null) {
            this.login.setText(l);
            Platform.runLater(() -> {
                this.senha.requestFocus();
            });
        }        
    }
    private void showSplash(Task<?> task) {

        // Binds the bar to the task's progress and shows a transparent splash window. On SUCCEEDED
        // the bar is unbound first, since a bound property cannot be set, then filled and faded
        // out over one second before the window hides. On FAILED or CANCELLED the window hides at
        // once and the task's error is shown.
        Scene splashScene = new Scene(splashPane);
        
        final Stage stage = new Stage();
        stage.sizeToScene();
        stage.centerOnScreen();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setScene(splashScene);
        
        stage.getScene().setFill(null);

        progressBar.progressProperty().bind(task.progressProperty());
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                progressBar.progressProperty().unbind();
                progressBar.setProgress(1);
                stage.toFront();
                FadeTransition fadeSplash = new FadeTransition(
                    Duration.seconds(1.0),splashPane
                );
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                fadeSplash.setOnFinished(actionEvent -> stage.hide());
                fadeSplash.play();
            } else if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
                stage.hide();
                CyneBex.showAlert("Erro ao Autenticar", "Erro ao Autenticar", "Não foi possível realizar a autenticação! " + task.getException(), Alert.AlertType.ERROR);
            }
        });

        stage.show();
    }
}
