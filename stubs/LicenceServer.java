/*
 * Stand-in for the licence server, which can't be had here. It always refuses: it never grants a
 * key. The program reaches it through the JVM's HTTP proxy settings, so it answers requests whose
 * target is the absolute URL of the real server.
 *
 *   java -cp target/PBRViewer.jar stubs/LicenceServer.java PORT [VERSION INSTALLER]
 *
 * With VERSION and INSTALLER, a login whose p4 is not VERSION (compared through the program's own
 * Encryptor) gets error 105, an update offer for INSTALLER, served under /download/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import cynebex.Encryptor;

public class LicenceServer {

    public static void main(String[] args) throws Exception {
        String version = args.length > 2 ? new Encryptor().encrypt(args[1]) : null;
        Path installer = args.length > 2 ? Path.of(args[2]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ajax/angle-view/authenticate/", exchange -> {
            String p4 = field(exchange, "p4");
            if (version != null && !version.equals(p4)) {
                send(exchange, 200, ("{\"error\": 105, \"message\": \"Nova versão disponível.\", "
                        + "\"url\": \"http://auth-server.example/download/\", \"file\": \""
                        + installer.getFileName() + "\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "{\"error\": 104, \"message\": \"Login ou senha inválidos!\"}"
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/ajax/angle-view/re-authenticate/", exchange -> send(exchange, 200,
                "{\"error\": 106, \"message\": \"Licença não encontrada para este computador!\"}"
                        .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/download/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/download/".length());
            if (installer != null && Files.isRegularFile(installer)
                    && name.equals(installer.getFileName().toString())) {
                send(exchange, 200, Files.readAllBytes(installer));
            } else {
                send(exchange, 404, "Arquivo não encontrado".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Licence server stand-in on port " + args[0]);
    }

    /** One field of the form-encoded request body, decoded from the form encoding only. */
    private static String field(HttpExchange exchange, String name) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
