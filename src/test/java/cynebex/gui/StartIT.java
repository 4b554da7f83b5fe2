package cynebex.gui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * Launches the program through main with a clean config and checks that the login window appears
 * with its login field, password field and fechar button.
 */
class StartIT {

    @Test
    void mainShowsTheLoginWindowWithItsFields() throws Exception {
        Fx.clearConfig();
        Fx.launch();
        Fx.waitFor(() -> Fx.find("senha") != null);
        assertTrue(Fx.find("login") instanceof TextField);
        assertTrue(Fx.find("senha") instanceof PasswordField);
        assertNotNull(Fx.<Button>find("fechar"));
    }
}
