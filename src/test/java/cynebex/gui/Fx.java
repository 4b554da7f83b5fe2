/*
 * Test helper: runs the program's JavaFX code, records System.exit instead of ending the test
 * JVM, and reads and closes the alerts the program shows.
 */
package cynebex.gui;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import cynebex.ViewerUtils;

public final class Fx {

    /** Status of every System.exit the program asked for, in order. */
    public static final List<Integer> exits = new CopyOnWriteArrayList<>();

    private static boolean started;

    private Fx() {}

    /** Starts the program as its main method does, once per JVM, and waits for its window. */
    public static synchronized void launch() throws Exception {
        if (!started) {
            blockExit();
            Thread main = new Thread(() -> CyneBex.main(null));
            main.setDaemon(true);
            main.start();
            started = true;
        }
        waitFor(() -> run(() -> !Window.getWindows().isEmpty()));
    }

    /** Starts the toolkit alone, for tests that build the program's classes themselves. */
    public static synchronized void startup() throws Exception {
        if (!started) {
            blockExit();
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    @SuppressWarnings("removal")
    private static void blockExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int status) {
                // The test runner ends its JVM from the main thread; the program never exits there.
                if (Thread.currentThread().getName().equals("main")) {
                    return;
                }
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    /** Forgets the settings of an earlier test: the file and the copy ViewerUtils holds. */
    public static void clearConfig() throws Exception {
        new File("config.properties").delete();
        Field field = ViewerUtils.class.getDeclaredField("properties");
        field.setAccessible(true);
        ((Properties) field.get(null)).clear();
        exits.clear();
    }

    /** Runs code on the JavaFX thread and returns its result. */
    public static <T> T run(Callable<T> code) throws Exception {
        FutureTask<T> task = new FutureTask<>(code);
        Platform.runLater(task);
        return task.get();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (IllegalStateException notStartedYet) {
                // The toolkit is still starting.
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    /** The dialog shown now, or null. */
    public static DialogPane dialog() throws Exception {
        return run(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene() != null
                        && window.getScene().getRoot() instanceof DialogPane) {
                    return (DialogPane) window.getScene().getRoot();
                }
            }
            return null;
        });
    }

    /** Waits for a dialog and returns its header and text, "header|text". */
    public static String waitDialog() throws Exception {
        waitFor(() -> dialog() != null);
        DialogPane pane = dialog();
        return run(() -> pane.getHeaderText() + "|" + pane.getContentText());
    }

    /** Waits for an alert, closes it with its OK button and returns "header|text". */
    public static String closeAlert() throws Exception {
        String text = waitDialog();
        DialogPane pane = dialog();
        run(() -> {
            Node ok = pane.lookupButton(ButtonType.OK);
            ((Button) ok).fire();
            return null;
        });
        waitFor(() -> run(() -> !pane.getScene().getWindow().isShowing()));
        return text;
    }

    /** A node of a shown window, by its fx:id. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(String id) throws Exception {
        return run(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && window.isShowing() && window.getScene() != null) {
                    Node node = window.getScene().lookup("#" + id);
                    if (node != null) {
                        return (T) node;
                    }
                }
            }
            return null;
        });
    }
}
