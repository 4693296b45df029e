// Stand-in for the account server the app signs in to (a sign-in and subscription service, not
// rebuilt): it answers every request with the Settings and Services of account.json beside it and
// a User whose Status refuses: "Wrong" for an empty username or password, "Expired" otherwise.
package accountserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {

    /**
     * Serves on 127.0.0.1 at port (0 picks a free one) and returns the server's URL.
     */
    public static String start(int port) throws IOException {
        String data = Files.readString(Path.of("stubs/accountserver/account.json")).trim();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String status = form.getOrDefault("username", "").isEmpty() || form.getOrDefault("password", "").isEmpty() ? "Wrong" : "Expired";
            byte[] answer = (data.substring(0, data.lastIndexOf('}')) + ", \"User\": {\"Status\": \"" + status + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/authenticate";
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
