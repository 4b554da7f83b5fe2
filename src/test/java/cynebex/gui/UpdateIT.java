/*
 * Covers the update offer that follows a login, using servers that report a newer version: a
 * missing installer, a download cancelled from its progress dialog, a connection cut short, and a
 * full download followed by running the installer. The tests share one launched program and run in
 * declared order. Each test starts its own server or redirects the HTTP proxy, so later requests
 * go only to the newest one. Installers are saved to the working folder under their served name,
 * which is why the tests check files by bare name.
 */
package cynebex.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The update offer (error 105) of a stand-in whose current version is newer than the program's. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateIT {

    @BeforeAll
    static void start() throws Exception {
        Fx.clearConfig();
        Fx.launch();
        Fx.waitFor(() -> Fx.find("senha") != null);
    }

    @Test
    @Order(1)
    void aFailedDownloadSaysSo() throws Exception {
        // The server is given a version and an installer path that does not exist, so the download
        // it offers cannot succeed.
        Fx.licenceServer("9.9", "absent-setup.exe");
        LoginIT.enter("maria", "segredo");
        assertEquals("Error|Error|Não foi possível concluir o download da nova versão do PBRViewer! "
                + "Baixe manualmente pelo site.", Fx.closeAlert());
        // The failed download asks the server no more: its thread ends.
        Fx.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals("cynebex.Download")));
    }

    @Test
    @Order(2)
    void cancellingTheProgressDialogStopsTheDownload() throws Exception {
        Path served = Files.createTempDirectory("served").resolve("big-setup.exe");
        // setLength creates a 300 MB file without writing its bytes, large enough that the
        // download is still running when Cancelar is pressed.
        try (RandomAccessFile file = new RandomAccessFile(served.toFile(), "rw")) {
            file.setLength(300_000_000);
        }
        // Removes any copy left by an earlier run, so the size check below measures this download
        // only.
        Files.deleteIfExists(Path.of("big-setup.exe"));
        Fx.licenceServer("9.9", served.toString());
        // Cleared so the check below sees only the dialogs of this login.
        Fx.dialogs.clear();
        LoginIT.enter("maria", "segredo");
        // The progress dialog is recorded as title, header, a null content text and its single
        // Cancelar button.
        Fx.waitFor(() -> Fx.dialogs.contains("Atualizando PBRViewer|Atualizando PBRViewer|null|Cancelar"));
        Fx.click("Cancelar");
        assertEquals("Cancelled|Cancelled|Não foi possível concluir o download da nova versão do PBRViewer! "
                + "Baixe manualmente pelo site.", Fx.closeAlert());
        Path saved = Path.of("big-setup.exe");
        // The download stopped: the saved file is either absent or shorter than the served one.
        assertTrue(Files.notExists(saved) || Files.size(saved) < Files.size(served));
    }

    @Test
    @Order(3)
    void aDownloadCutShortSaysSo() throws Exception {
        // A server that offers the update, then ends the installer's connection halfway through.
        ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    // ISO-8859-1 maps each byte to one char, so header lengths and skip counts
                    // stay in bytes.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String request = in.readLine();
                    int length = 0;
                    // Reads header lines up to the blank line that ends them; "content-length:" is
                    // 15 characters long, hence substring(15).
                    for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
                        if (header.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(header.substring(15).trim());
                        }
                    }
                    // Discards the request body so the reply is written after it has been read.
                    in.skip(length);
                    // The login is the only POST request; any other request is taken as the
                    // installer download.
                    boolean login = request.startsWith("POST");
                    String body = login ? "{\"error\": 105, \"message\": \"\", "
                            + "\"url\": \"http://auth-server.example/download/\", \"file\": \"cut-setup.exe\"}" : "";
                    // The download declares 20000 bytes but sends only 10000 before the connection
                    // closes.
                    int declared = login ? body.length() : 20000;
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + declared + "\r\nConnection: close\r\n\r\n" + body)
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.write(new byte[login ? 0 : 10000]);
                } catch (Exception e) {
                    // Any error, including accept failing once the socket is closed, ends the
                    // serving thread.
                    return;
                }
            }
        });
        serving.setDaemon(true);
        serving.start();
        // Every request goes through this socket, so the host named in the offer's url is never
        // contacted.
        Fx.proxyTo(server.getLocalPort());
        LoginIT.enter("maria", "segredo");
        assertEquals("Error|Error|Não foi possível concluir o download da nova versão do PBRViewer! "
                + "Baixe manualmente pelo site.", Fx.closeAlert());
        server.close();
    }

    @Test
    @Order(4)
    void theInstallerIsDownloadedThenRun() throws Exception {
        // Large enough that the download outlasts the start of the progress dialog.
        byte[] installer = new byte[40_000_000];
        // A fixed seed makes the installer bytes the same on every run.
        new Random(5).nextBytes(installer);
        Path served = Files.createTempDirectory("served").resolve("setup.exe");
        Files.write(served, installer);
        Fx.licenceServer("9.9", served.toString());
        Fx.dialogs.clear();
        LoginIT.enter("maria", "segredo");
        // No installer can be run from the working folder here, so the program says where it is.
        String alert = Fx.waitDialog();
        assertTrue(alert.startsWith("Erro ao executar instalador|"), alert);
        assertTrue(Fx.dialogs.contains("Atualizando PBRViewer|Atualizando PBRViewer|null|Cancelar"), Fx.dialogs.toString());
        // The file saved in the working folder matches the served installer byte for byte.
        assertArrayEquals(installer, Files.readAllBytes(Path.of("setup.exe")));
    }
}
