// Stand-in for the telemetry server behind the SDK's API URL; not the real server.
// It takes the SDK's POSTs on 127.0.0.1, prints each message and answers with how many it got.
// Run: java stubs/TelemetryServer.java PORT

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

public class TelemetryServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            try {
                // 4 random letters, then Base64 (line-wrapped) of the messages joined by |#|
                byte[] decoded = Base64.getMimeDecoder().decode(body.substring(4));
                String[] messages = new String(decoded, StandardCharsets.UTF_8).split(Pattern.quote("|#|"));
                System.out.println("POST " + exchange.getRequestURI() + ": " + messages.length + " message(s)");
                for (String message : messages) {
                    System.out.println("  " + message);
                }
                answer = String.valueOf(messages.length);
            } catch (RuntimeException e) {
                status = 400;
                answer = "bad body: " + e.getMessage();
                System.out.println(answer);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Stand-in telemetry server on http://127.0.0.1:" + port + "/");
    }
}
