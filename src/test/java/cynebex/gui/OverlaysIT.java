/*
 * Tests the viewer's drawing aids on one 640x480 image: grid, circle, auxiliary and cross lines,
 * the mouse angle line and its labels, the centre fields, the arrow nudges and the reset. The
 * tests run in declared order on shared state, and each one reopens the viewer to check that its
 * settings were saved and restored. Overlays are reached by their index among the image pane's
 * children. Values are read back both from the controls and from ViewerUtils properties, and the
 * centre properties are keyed by the image's resolution.
 */
package cynebex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import cynebex.ViewerUtils;

/** The viewer's overlays, centre fields, nudges, reset and mouse angle gauge. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OverlaysIT {

    /** The image pane's children, in the order the viewer stacks them. */
    static final int GRID = 1, CIRCLE = 2, AUX_LINES = 3, CROSS_LINES = 4, ANGLE_LINE = 5;

    @BeforeAll
    static void start() throws Exception {
        Fx.startViewerTests();
        Path folder = Files.createTempDirectory("imagens");
        ViewerIT.jpg(folder.resolve("a.jpg"), 640, 480, Color.GRAY, System.currentTimeMillis());
        // The saved folder ends with a separator, matching the form the viewer stores, so the
        // viewer opens directly on a.jpg.
        ViewerUtils.saveProperty("path", folder + File.separator);
        ViewerIT.app = ViewerIT.openViewer();
    }

    static Node overlay(int index) throws Exception {
        Pane pane = Fx.find("pane");
        // Relies on the stacking order captured in the GRID to ANGLE_LINE constants; if the viewer
        // adds or reorders children, these indices shift.
        return Fx.run(() -> pane.getChildren().get(index));
    }

    /**
     * Joins the angle, sine and cosine labels as "angle|sin|cos", using the comma decimals the
     * viewer prints.
     */
    static String labels() throws Exception {
        Label angle = Fx.find("angulo");
        Label sin = Fx.find("sin");
        Label cos = Fx.find("cos");
        return Fx.run(() -> angle.getText() + "|" + sin.getText() + "|" + cos.getText());
    }

    /** Presses the mouse on the image pane, this far from the centre (590, 423) in view pixels. */
    static void press(double right, double down) throws Exception {
        Pane pane = Fx.find("pane");
        Fx.run(() -> {
            // The default centre maps to pane-local (328, 336), since (590 - 549) * 8 = 328 and
            // (423 - 381) * 8 = 336; right and down are then added to that point.
            Point2D at = pane.localToScene((590 - 549) * 8 + right, (423 - 381) * 8 + down);
            pane.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, at.getX(), at.getY(), 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
    }

    /**
     * Focuses the window and waits for it before focusing the field, then types the text and moves
     * focus to the image list so the field loses focus.
     */
    static void leave(TextField field, String text) throws Exception {
        ListView<String> list = Fx.find("imagens");
        Fx.run(() -> {
            field.getScene().getWindow().requestFocus();
            return null;
        });
        Fx.waitFor(() -> field.getScene().getWindow().isFocused());
        Fx.run(() -> {
            field.requestFocus();
            field.setText(text);
            return null;
        });
        // Not waited for: leaving the field may show an alert that waits to be closed.
        Platform.runLater(list::requestFocus);
    }

    @Test
    @Order(1)
    void theOverlaySwitchesShowAndHideThemAndAreRestored() throws Exception {
        // Starting from a clean config, one fire of each switch turns all three on.
        for (String box : List.of("mostrarGrade", "linhasAuxiliares", "linhasConfiguracao")) {
            CheckBox check = Fx.find(box);
            Fx.run(() -> {
                check.fire();
                return null;
            });
        }
        assertTrue(overlay(GRID).isVisible());
        assertEquals("true|true|true", ViewerUtils.readProperty("check_box_grid") + "|"
                + ViewerUtils.readProperty("check_box_aux_lines") + "|" + ViewerUtils.readProperty("check_box_conf"));
        CheckBox conf = Fx.find("linhasConfiguracao");
        Fx.run(() -> {
            // Turning the configuration lines off hides both the circle and the cross lines.
            conf.fire();
            return null;
        });
        assertFalse(overlay(CIRCLE).isVisible() || overlay(CROSS_LINES).isVisible());
        // After reopening, the grid and auxiliary lines are still on and the configuration lines
        // are still off.
        ViewerIT.app = ViewerIT.openViewer();
        assertTrue(overlay(GRID).isVisible() && overlay(AUX_LINES).isVisible());
        assertFalse(overlay(CROSS_LINES).isVisible());
        CheckBox restored = Fx.find("linhasConfiguracao");
        Fx.run(() -> {
            // Switched back on so the following tests start with all three overlays showing.
            restored.fire();
            return null;
        });
    }

    @Test
    @Order(2)
    void theMouseAngleIsMeasuredFromTheVertical() throws Exception {
        Node aux = overlay(AUX_LINES);
        String resting = Fx.run(() -> aux.getLocalToParentTransform().toString());
        // A press 80 above the centre is 0°, with sin 0 and cos 1, so angles are measured from
        // straight up.
        press(0, -80);
        assertEquals("0,00º|0,000|1,000", labels());
        press(80, 0);
        assertEquals("90,00º|1,000|0,000", labels());
        // 30 right and 40 up gives atan(30 / 40) = 36.87°, sin 30 / 50 = 0.6 and cos 40 / 50 =
        // 0.8.
        press(30, -40);
        assertEquals("36,87º|0,600|0,800", labels());
        Line line = (Line) overlay(ANGLE_LINE);
        // The line runs from the centre (328, 336) to the pressed point (328 + 30, 336 - 40).
        assertEquals("328.0|336.0|358.0|296.0", Fx.run(() -> line.getStartX() + "|" + line.getStartY() + "|"
                + line.getEndX() + "|" + line.getEndY()));
        // The presses also moved the auxiliary lines away from their resting transform.
        assertNotEquals(resting, Fx.run(() -> aux.getLocalToParentTransform().toString()));
    }

    @Test
    @Order(3)
    void aCentreTypedMovesTheGaugeAndIsKeptForItsResolution() throws Exception {
        TextField x = Fx.find("centroX");
        TextField y = Fx.find("centroY");
        assertEquals("590.0|423.0", Fx.run(() -> x.getText() + "|" + y.getText()));
        leave(x, "593.75");
        // The centre is saved under a key that includes the image resolution, 640x480.
        Fx.waitFor(() -> "593.75".equals(ViewerUtils.readProperty("center_x_640x480")));
        // The last point, 30 right of the old centre, is now 0 right of the new one.
        assertEquals("0,00º|0,000|1,000", labels());
        leave(y, "1x");
        // Non-numeric text is rejected with an alert, and no Y centre is saved.
        assertEquals("Erro|null|Apenas números são aceitos!", Fx.closeAlert());
        assertEquals(null, ViewerUtils.readProperty("center_y_640x480"));
        ViewerIT.app = ViewerIT.openViewer();
        TextField restored = Fx.find("centroX");
        assertEquals("593.75", Fx.run(restored::getText));
    }

    @Test
    @Order(4)
    void theArrowsNudgeTheImageAndGridAndAreRestored() throws Exception {
        // The ▶ and ▲ buttons move the image one pixel per click: two ▶ clicks add 2 to X, and ▲
        // saves fixY as -1.
        double imageX = Fx.run(() -> AngleViewController.mainImageView.getX());
        Fx.click("▶");
        Fx.click("▶");
        Fx.click("▲");
        assertEquals(imageX + 2, Fx.run(() -> AngleViewController.mainImageView.getX()));
        // The grid shifts together with the image.
        assertEquals(2.0, ((ImageView) overlay(GRID)).getX());
        assertEquals("2|-1", ViewerUtils.readProperty("fixX") + "|" + ViewerUtils.readProperty("fixY"));
        ViewerIT.app = ViewerIT.openViewer();
        // After reopening, the image's Y is -81, so the saved fixY of -1 was applied when the
        // viewer started.
        assertEquals(-81.0, Fx.run(() -> AngleViewController.mainImageView.getY()));
    }

    @Test
    @Order(5)
    void resetRestoresTheDefaults() throws Exception {
        Fx.click("Restaurar padrões");
        TextField x = Fx.find("centroX");
        ComboBox<Integer> refresh = Fx.find("refresh");
        assertEquals("590.0|10", Fx.run(() -> x.getText() + "|" + refresh.getValue()));
        // The earlier +2 nudge is undone, returning X to -80.
        assertEquals(-80.0, Fx.run(() -> AngleViewController.mainImageView.getX()));
        // Reset writes the default values back to the properties as well as to the controls:
        // centre 590.0, no nudge, all three overlays on and a refresh of 10.
        assertEquals("590.0|0|0|true|true|true|10", ViewerUtils.readProperty("center_x_640x480") + "|"
                + ViewerUtils.readProperty("fixX") + "|" + ViewerUtils.readProperty("fixY") + "|"
                + ViewerUtils.readProperty("check_box_grid") + "|" + ViewerUtils.readProperty("check_box_aux_lines")
                + "|" + ViewerUtils.readProperty("check_box_conf") + "|" + ViewerUtils.readProperty("refresh_time"));
        // The circle shows again because reset turns the configuration lines back on.
        assertTrue(overlay(CIRCLE).isVisible());
    }
}
