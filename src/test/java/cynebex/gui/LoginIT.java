/*
 * Exercises the login window of a single program launched the way main launches it, with a clean
 * config and a local licence server process that refuses logins. The tests share that program and
 * run in declared order: test 3 relies on the login saved by test 2, and tests 4 and 5 redirect
 * the JVM's HTTP proxy to other ports, so every later request goes there.
 */
package cynebex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The login window's jobs, in one program started as main starts it, against the stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginIT {

    @BeforeAll
    static void start() throws Exception {
        // Clears settings first so that no login saved by an earlier run gets prefilled.
        Fx.clearConfig();
        // Started before launch so the proxy already points at it when the program makes its first
        // request.
        Fx.licenceServer();
        Fx.launch();
        Fx.waitFor(() -> Fx.find("senha") != null);
    }

    /**
     * Fills both fields on the JavaFX thread, then presses the Entrar button.
     */
    static void enter(String login, String password) throws Exception {
        TextField loginField = Fx.find("login");
        PasswordField passwordField = Fx.find("senha");
        Fx.run(() -> {
            loginField.setText(login);
            passwordField.setText(password);
            return null;
        });
        Fx.click("Entrar");
    }

    @Test
    @Order(1)
    void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
        // A blank password is enough to trigger the empty-fields alert, which has a null header.
        enter("maria", "");
        assertEquals("Erro ao Logar|null|Por favor, preencha todos os campos!", Fx.closeAlert());
    }

    @Test
    @Order(2)
    void theStandInRefusesTheLoginAndTheWindowStays() throws Exception {
        enter("maria", "segredo");
        assertEquals("Erro ao Logar|Erro ao Logar|Login ou senha inválidos!", Fx.closeAlert());
        PasswordField password = Fx.find("senha");
        assertTrue(Fx.run(() -> password.getScene().getWindow().isShowing()));
    }

    @Test
    @Order(3)
    void theLoginIsSavedAndPrefilledAtTheNextStart() throws Exception {
        // The refused login from test 2 was still written to the config file.
        assertTrue(Files.readString(Path.of("config.properties")).contains("login=maria"));
        PasswordField old = Fx.find("senha");
        Fx.run(() -> {
            // Hides the old window and starts a fresh program instance on a new stage in the same
            // JVM, as a next start would.
            old.getScene().getWindow().hide();
            new CyneBex().start(new Stage());
            return null;
        });
        Fx.waitFor(() -> Fx.find("senha") != null);
        PasswordField password = Fx.find("senha");
        TextField login = Fx.find("login");
        assertEquals("maria", Fx.run(login::getText));
        // The password field ends up focused, because the login field is already filled.
        Fx.waitFor(() -> Fx.run(() -> password.getScene().getFocusOwner() == password));
    }

    @Test
    @Order(4)
    void withNoServerTheLoginSaysItCannotConnect() throws Exception {
        // Nothing listens on a freshly freed port, so the connection is refused.
        Fx.proxyTo(Fx.freePort());
        enter("maria", "segredo");
        assertEquals("Erro ao Autenticar|Erro 200|Não foi possível se conectar com o servidor! "
                + "Tente novamente mais tarde.", Fx.closeAlert());
        // The connection failure shows a second alert after the first one, and it is closed
        // without being checked.
        Fx.closeAlert();
    }

    @Test
    @Order(5)
    void aReplyTheLoginCannotReadIsShownAndTheSplashCloses() throws Exception {
        // Serves the JSON array "[]" (2 bytes) on every path, which the login cannot read as the
        // reply it expects.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        server.start();
        Fx.proxyTo(server.getAddress().getPort());
        enter("maria", "segredo");
        String alert = Fx.closeAlert();
        assertTrue(alert.startsWith("Erro ao Autenticar|Erro ao Autenticar|Não foi possível realizar a autenticação! "
                + "java.lang.ClassCastException"), alert);
        // Waits until no showing window contains a progress bar, meaning the splash has closed.
        Fx.waitFor(() -> Fx.run(() -> Window.getWindows().stream()
                .noneMatch(window -> window.isShowing() && window.getScene().lookup(".progress-bar") != null)));
        server.stop(0);
    }

    @Test
    @Order(6)
    void theCloseButtonEndsTheProgram() throws Exception {
        // The X button exits with status 0, which Fx records instead of the JVM stopping.
        Fx.click("X");
        Fx.waitFor(() -> Fx.exits.contains(0));
    }
}
