/*
 * Integration tests that write a temporary folder of JPEG files, open the viewer on it and drive
 * its list, refresh button, F5 key, refresh-period box and folder watch through the JavaFX thread
 * via Fx. The tests run in their declared order and share the folder and the open viewer, so each
 * starts from what the previous one left: the selection, the refresh period saved as a property,
 * and the files added or deleted. A second viewer is opened in test 5, and test 6 counts the
 * licence refusals and exits of both.
 */
package cynebex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import app.credentials.Credentials;
import cynebex.Authenticator;
import cynebex.ViewerUtils;

/**
 * The viewer's folder, list, refresh and watch jobs. The stand-in never grants a key, so the test
 * opens the viewer as a granted login does, behind that check, and closes its refusals.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewerIT {

    /**
     * Shared by every test; the watch test adds and deletes files in it.
     */
    static Path folder;
    /**
     * The most recently opened viewer; openViewer hides the previous one's stage before replacing
     * it.
     */
    static CyneBex app;

    /** A .jpg of one colour, with the lower right corner, where the 1280x720 layout looks, blue. */
    static void jpg(Path file, int width, int height, Color color, long modified) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLUE);
        // On a 640x480 image this rectangle starts past the right edge, so those files stay one
        // colour; only the 1280x720 file gets a blue corner.
        g.fillRect(700, 500, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file.toFile());
        // The timestamps decide which file counts as newest; moveIn passes the current time, so
        // moved-in files are newer than all of these.
        file.toFile().setLastModified(modified);
    }

    /** Writes a new .jpg of one colour elsewhere and moves it into the folder whole, as one event. */
    static void moveIn(Path folder, String name, Color color) throws Exception {
        Path made = Files.createTempFile("made", ".jpg");
        jpg(made, 640, 480, color, System.currentTimeMillis());
        // The file is written completely before the move, so the folder never holds a partly
        // written JPEG.
        Files.move(made, folder.resolve(name), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Opens the viewer as a granted login does (credentials held, then showViewer), closing the last. */
    static CyneBex openViewer() throws Exception {
        // Hiding the stage does not stop that viewer's licence checks, which is why test 6 expects
        // two refusals.
        if (app != null) {
            Fx.run(() -> {
                app.getStage().hide();
                return null;
            });
        }
        // The Authenticator is not kept; this line runs only for what its construction does.
        new Authenticator(new Credentials("maria", "segredo", "AABBCC"));
        CyneBex viewer = Fx.run(() -> {
            CyneBex program = new CyneBex();
            program.setStage(new Stage());
            program.showViewer();
            return program;
        });
        // Callers look the list up straight away, so this waits until it exists.
        Fx.waitFor(() -> Fx.find("imagens") != null);
        return viewer;
    }

    /** The colour at the middle of the main image view, as 0xRRGGBB. */
    static int shownColour() throws Exception {
        ImageView main = AngleViewController.mainImageView;
        // The mask drops alpha and the low four bits of each channel, absorbing JPEG colour drift:
        // a green read as 0xFF02FD01 becomes 0x00F000.
        return Fx.run(() -> main.getImage().getPixelReader().getArgb(
                (int) main.getImage().getWidth() / 2, (int) main.getImage().getHeight() / 2) & 0xf0f0f0);
    }

    static List<String> names() throws Exception {
        ListView<String> list = Fx.find("imagens");
        // Copied on the FX thread, so watch events cannot change the returned list afterwards.
        return Fx.run(() -> List.copyOf(list.getItems()));
    }

    /** The names the list's cells draw, top to bottom, once the list has laid them out. */
    static List<String> shownNames() throws Exception {
        ListView<String> list = Fx.find("imagens");
        return Fx.run(() -> {
            // Forces the cells to update before they are read, since the items may have just
            // changed.
            list.layout();
            // Cells beyond the last item have empty text and are dropped; sorting by index gives
            // top-to-bottom order.
            return list.lookupAll(".list-cell").stream().map(cell -> (ListCell<?>) cell)
                    .filter(Node::isVisible).sorted(Comparator.comparingInt(ListCell::getIndex))
                    .map(cell -> ((Text) cell.lookup(".text")).getText()).filter(text -> !text.isEmpty()).toList();
        });
    }

    static void select(String name) throws Exception {
        ListView<String> list = Fx.find("imagens");
        Fx.run(() -> {
            list.getSelectionModel().select(name);
            return null;
        });
    }

    static String selected() throws Exception {
        ListView<String> list = Fx.find("imagens");
        return Fx.run(() -> list.getSelectionModel().getSelectedItem());
    }

    @BeforeAll
    static void start() throws Exception {
        Fx.startViewerTests();
        folder = Files.createTempDirectory("imagens");
        jpg(folder.resolve("old.jpg"), 640, 480, Color.RED, 1_000_000_000_000L);
        jpg(folder.resolve("NEW.JPG"), 640, 480, Color.GREEN, 1_700_000_000_000L);
        jpg(folder.resolve("mid.jpg"), 640, 480, Color.RED, 1_500_000_000_000L);
        jpg(folder.resolve("wide.jpg"), 1280, 720, Color.RED, 1_100_000_000_000L);
        // Newer than every .jpg but excluded from the list (test 1), so only the .jpg extension
        // counts; NEW.JPG shows the case is ignored.
        jpg(folder.resolve("skip.jpeg"), 640, 480, Color.RED, 1_800_000_000_000L);
        // A directory with a .jpg name, which the list must leave out.
        Files.createDirectory(folder.resolve("dir.jpg"));
        // The saved folder is written with a trailing separator.
        ViewerUtils.saveProperty("path", folder + File.separator);
        app = openViewer();
    }

    @Test
    @Order(1)
    void theListHoldsTheJpgFilesAndShowsTheNewest() throws Exception {
        // Sorted here so that only the set of names is checked, not the list's order.
        assertEquals(List.of("NEW.JPG", "mid.jpg", "old.jpg", "wide.jpg"), names().stream().sorted().toList());
        Fx.waitFor(() -> "NEW.JPG".equals(selected()));
        // Color.GREEN 0x00FF00 masked with 0xf0f0f0 gives 0x00F000.
        assertEquals(0x00f000, shownColour());
        assertTrue(Fx.run(() -> AngleViewController.ballImageView.getImage() != null));
    }

    @Test
    @Order(2)
    void aWiderImageUsesTheLayoutShiftedToItsSize() throws Exception {
        select("wide.jpg");
        // Blue comes from the corner drawn only on the 1280x720 file, so the main view shows that
        // region for this size.
        assertEquals(0x0000f0, shownColour());
        TextField x = Fx.find("centroX");
        TextField y = Fx.find("centroY");
        assertEquals("1230.0|663.0", Fx.run(() -> x.getText() + "|" + y.getText()));
    }

    @Test
    @Order(3)
    void refreshAndF5ShowTheNewestImage() throws Exception {
        select("old.jpg");
        Fx.click("Atualizar");
        assertEquals("NEW.JPG", selected());
        assertEquals(0x00f000, shownColour());
        select("old.jpg");
        ListView<String> list = Fx.find("imagens");
        Fx.run(() -> {
            // F5 with no modifiers, fired at the list itself.
            list.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F5, false, false, false, false));
            return null;
        });
        assertEquals("NEW.JPG", selected());
    }

    @Test
    @Order(4)
    void theWatchAddsNewFilesAndDropsDeletedOnes() throws Exception {
        ComboBox<Integer> refresh = Fx.find("refresh");
        assertEquals(List.of(0, 1, 3, 5, 10, 15, 30, 60, 120), Fx.run(() -> List.copyOf(refresh.getItems())));
        // The period starts at 10 before this test changes it.
        assertEquals(10, Fx.run(refresh::getValue));
        Fx.run(() -> {
            // The smallest non-zero choice; test 5 expects it to be restored on the next start.
            refresh.setValue(1);
            return null;
        });
        // Taken before any move, in drawn order; only later.jpg should remain added at the end.
        List<String> expected = new ArrayList<>(shownNames());
        for (String name : List.of("added.jpg", "later.jpg")) {
            moveIn(folder, name, name.equals("later.jpg") ? Color.YELLOW : Color.WHITE);
            // Each moved-in file is the newest, so the viewer should select it on its own.
            Fx.waitFor(() -> name.equals(selected()));
        }
        // Deleting added.jpg, which is not selected, must leave later.jpg selected.
        Files.delete(folder.resolve("added.jpg"));
        Fx.waitFor(() -> !names().contains("added.jpg"));
        expected.add("later.jpg");
        assertEquals(expected, shownNames());
        assertEquals("later.jpg", selected());
        // Color.YELLOW 0xFFFF00 masked gives 0xF0F000.
        assertEquals(0xf0f000, shownColour());
        assertEquals("1", ViewerUtils.readProperty("refresh_time"));
    }

    @Test
    @Order(5)
    void theNextStartUsesTheSavedFolderAndRefreshPeriod() throws Exception {
        // Only dialogs raised after this point belong to the second opening.
        int shown = Fx.dialogs.size();
        app = openViewer();
        ComboBox<Integer> refresh = Fx.find("refresh");
        assertEquals(1, Fx.run(refresh::getValue));
        assertTrue(names().contains("later.jpg"));
        // No folder prompt appears, because the folder was saved by start.
        assertTrue(Fx.dialogs.subList(shown, Fx.dialogs.size()).stream()
                .noneMatch(dialog -> dialog.startsWith("Onde estão as imagens?")));
    }

    @Test
    @Order(6)
    void theLicenceIsCheckedWhenTheViewerIsBuiltAndEvery15Seconds() throws Exception {
        Fx.dialogs.clear();
        // Cleared so that only refusals and exits from this point are counted.
        Fx.exits.clear();
        String refusal = "Ocorreu um Erro|null|Licença não encontrada para este computador!|OK";
        // Two viewers run here, each checking every 15 seconds.
        Fx.waitFor(() -> Fx.dialogs.stream().filter(refusal::equals).count() >= 2);
        // Each refusal must end its viewer with exit status 0.
        Fx.waitFor(() -> Fx.exits.size() >= 2 && Fx.exits.stream().allMatch(status -> status == 0));
    }
}
