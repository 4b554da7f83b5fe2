/*
 * Test helper: runs the program's JavaFX code, records System.exit instead of ending the test
 * JVM, and reads and closes the alerts the program shows.
 */
package cynebex.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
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

    /** Header and button texts of every dialog the program showed, however briefly. */
    public static final List<String> dialogs = new CopyOnWriteArrayList<>();

    /** Set by viewer tests, which run behind the licence check that the stand-in refuses. */
    public static volatile boolean dismissRefusals;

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
        watchDialogs();
    }

    /** Starts the toolkit alone, for tests that build the program's classes themselves. */
    public static synchronized void startup() throws Exception {
        if (!started) {
            blockExit();
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
            started = true;
            watchDialogs();
        }
    }

    /**
     * Clean settings, the toolkit and the licence server stand-in for tests of the viewer, which
     * run behind the licence check that the stand-in refuses, closing its refusals.
     */
    public static void startViewerTests() throws Exception {
        clearConfig();
        startup();
        dismissRefusals = true;
        licenceServer();
    }

    /**
     * Records every dialog shown from now on as "title|header|text|buttons", and closes the
     * licence refusals of the viewer's re-authentication while dismissRefusals is set.
     */
    private static void watchDialogs() throws Exception {
        run(() -> {
            Window.getWindows().addListener((ListChangeListener<Window>) change -> {
                while (change.next()) {
                    for (Window window : change.getAddedSubList()) {
                        if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                            DialogPane pane = (DialogPane) window.getScene().getRoot();
                            String title = ((Stage) window).getTitle();
                            StringBuilder text = new StringBuilder(title + "|" + pane.getHeaderText() + "|"
                                    + pane.getContentText());
                            pane.getButtonTypes().forEach(type -> text.append('|').append(type.getText()));
                            dialogs.add(text.toString());
                            if (dismissRefusals && title.equals("Ocorreu um Erro")) {
                                Platform.runLater(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
                            }
                        }
                    }
                }
            });
            return null;
        });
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

    /** A port that nothing listens on. */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Points the program's HTTP requests, through the JVM's proxy settings, at a local port. */
    public static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts the licence server stand-in with the given arguments after its port. */
    public static void licenceServer(String... args) throws Exception {
        int port = freePort();
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("app.jar"), System.getProperty("stubs.dir") + "/LicenceServer.java",
                String.valueOf(port)));
        command.addAll(List.of(args));
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        proxyTo(port);
    }

    /** Fires the button of a shown window that has this text. */
    public static void click(String text) throws Exception {
        run(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene() != null) {
                    for (Node node : window.getScene().getRoot().lookupAll(".button")) {
                        if (node instanceof Button && text.equals(((Button) node).getText())) {
                            ((Button) node).fire();
                            return null;
                        }
                    }
                }
            }
            throw new AssertionError("no button " + text);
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
        return task.get(30, TimeUnit.SECONDS);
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

    /** The alert shown now (a dialog with an OK button), or null. */
    public static DialogPane dialog() throws Exception {
        return run(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene() != null
                        && window.getScene().getRoot() instanceof DialogPane
                        && ((DialogPane) window.getScene().getRoot()).lookupButton(ButtonType.OK) != null) {
                    return (DialogPane) window.getScene().getRoot();
                }
            }
            return null;
        });
    }

    /** Waits for an alert and returns its title, header and text, "title|header|text". */
    public static String waitDialog() throws Exception {
        waitFor(() -> dialog() != null);
        DialogPane pane = dialog();
        return run(() -> ((Stage) pane.getScene().getWindow()).getTitle() + "|" + pane.getHeaderText()
                + "|" + pane.getContentText());
    }

    /** Waits for an alert, closes it with its OK button and returns "title|header|text". */
    public static String closeAlert() throws Exception {
        String text = waitDialog();
        DialogPane pane = dialog();
        Window window = run(() -> {
            Window shown = pane.getScene().getWindow();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return shown;
        });
        waitFor(() -> run(() -> !window.isShowing()));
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
