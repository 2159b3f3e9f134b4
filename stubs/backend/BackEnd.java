// Stand-in for the library's back end, which can't be had here. Run: java BackEnd.java PORT FILE
// It listens on 127.0.0.1, prints each request body, and answers every POST with FILE's JSON and
// its Content-Hash (the lowercase hex MD5 of the UTF-8 body).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public class BackEnd {
    public static void main(String[] args) throws Exception {
        byte[] body = Files.readString(Path.of(args[1])).getBytes(StandardCharsets.UTF_8);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body))
            hash.append(String.format("%02x", b));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Hash", hash.toString());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("BackEnd listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
