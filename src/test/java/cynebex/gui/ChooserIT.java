/*
 * Drives the viewer's native folder chooser from outside the JVM with xdotool, so it needs an X
 * display and xdotool installed. The tests run in their declared order on one shared program: the
 * first starts with no saved folder, the second with a saved folder that does not exist, and the
 * third reuses the viewer the second left open. Each folder is a fresh temporary directory holding
 * one generated JPEG, and each chosen folder is checked against the "path" property the viewer
 * saves.
 */
package cynebex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import app.credentials.Credentials;
import cynebex.Authenticator;
import cynebex.ViewerUtils;

/** The images folder, asked for and changed through the folder chooser, answered with xdotool. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChooserIT {

    @BeforeAll
    static void start() throws Exception {
        Fx.startViewerTests();
    }

    /** Types the folder into the shown folder chooser and presses its Open button. */
    static void choose(Path folder) throws Exception {
        // Finds the visible window by the chooser's title, waiting with --sync until it appears,
        // and is reused for each later step.
        String chooser = "xdotool search --sync --onlyvisible --name 'Selecionar pasta das imagens'";
        // Focuses the chooser and types "/", then the path minus its leading slash plus a trailing
        // "/". It then reads the window geometry into the shell variables X, Y, WIDTH and HEIGHT
        // and clicks 45 pixels in from the right edge and 25 up from the bottom, where the Open
        // button is expected. The path sits inside single quotes, so it must not itself contain
        // one.
        Process xdotool = new ProcessBuilder("sh", "-c", chooser + " windowfocus --sync type /; sleep 1;"
                + " xdotool type --delay 30 '" + folder.toString().substring(1) + "/'; sleep 1;"
                + " eval $(" + chooser + " getwindowgeometry --shell);"
                + " xdotool mousemove $((X + WIDTH - 45)) $((Y + HEIGHT - 25)) click 1").inheritIO().start();
        // The steps are joined with ";", so this is the exit status of the final click command
        // only.
        assertEquals(0, xdotool.waitFor());
    }

    static Path folderWith(String name) throws Exception {
        Path folder = Files.createTempDirectory("pasta");
        ViewerIT.jpg(folder.resolve(name), 640, 480, Color.GREEN, System.currentTimeMillis());
        return folder;
    }

    /** Opens the viewer as a granted login does and closes the alert that asks for the folder. */
    static void openViewerAskingForTheFolder() throws Exception {
        new Authenticator(new Credentials("maria", "segredo", "AABBCC"));
        Platform.runLater(() -> {
            CyneBex program = new CyneBex();
            program.setStage(new Stage());
            program.showViewer();
        });
        // With no usable saved folder the viewer first shows this alert, whose header is null;
        // closing it is what opens the chooser.
        assertEquals("Onde estão as imagens?|null|Por favor, selecione a pasta com as imagens!", Fx.closeAlert());
    }

    @Test
    @Order(1)
    void cancellingTheChooserAtTheFirstStartSaysSoAndEnds() throws Exception {
        openViewerAskingForTheFolder();
        // Escape cancels the chooser without choosing a folder.
        Process xdotool = new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name",
                "Selecionar pasta das imagens", "windowfocus", "--sync", "key", "Escape").inheritIO().start();
        assertEquals(0, xdotool.waitFor());
        String alert = "Erro|null|Não foi possível carregar as imagens da pasta!";
        // Waits until the error has been recorded among all dialogs shown, because other alerts
        // may be in front of it.
        Fx.waitFor(() -> Fx.dialogs.stream().anyMatch(shown -> shown.startsWith(alert)));
        // Cleared here so that only an exit caused by closing the error alert is counted.
        Fx.exits.clear();
        while (!Fx.closeAlert().equals(alert)) {
            // A licence refusal came first.
        }
        // Closing the error alert ends the program with status 0, which Fx records instead of
        // letting the JVM stop.
        Fx.waitFor(() -> Fx.exits.contains(0));
    }

    @Test
    @Order(2)
    void aMissingFolderIsAskedForAndSaved() throws Exception {
        // A saved path that does not exist must lead to the same question as having none at all.
        ViewerUtils.saveProperty("path", "/no/such/folder/");
        Path folder = folderWith("first.jpg");
        openViewerAskingForTheFolder();
        choose(folder);
        // Waits both for the image list to exist and for it to hold only the chosen folder's file.
        Fx.waitFor(() -> Fx.find("imagens") != null && ViewerIT.names().equals(List.of("first.jpg")));
        // The saved path carries a trailing separator.
        assertEquals(folder + File.separator, ViewerUtils.readProperty("path"));
    }

    @Test
    @Order(3)
    void changingTheFolderSavesItAndShowsItsImages() throws Exception {
        // Runs on the viewer that the previous test left showing.
        Path folder = folderWith("second.jpg");
        // The click returns only once the chooser has closed.
        new Thread(() -> {
            try {
                Fx.click("Alterar pasta");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        choose(folder);
        Fx.waitFor(() -> ViewerIT.names().equals(List.of("second.jpg")));
        assertEquals(folder + File.separator, ViewerUtils.readProperty("path"));
        // Adds a file to the watched folder while the viewer is open; the newly arrived file
        // becomes the selected one.
        ViewerIT.moveIn(folder, "third.jpg", Color.WHITE);
        Fx.waitFor(() -> "third.jpg".equals(ViewerIT.selected()));
        // Give any second watch on the folder time to add the file again.
        Thread.sleep(2000);
        // Exactly two names, in this order, with third.jpg listed once.
        assertEquals(List.of("second.jpg", "third.jpg"), ViewerIT.names());
    }
}
