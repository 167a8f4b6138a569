/*
 * Stand-in for the app's server, for tests and local runs: GET /NAME answers with the body of the
 * last POST /NAME, and 404 before any. Nothing is stored in it beforehand: post the announcement
 * (/getAnnouncement) and the release record (/getUpdate) yourself.
 * Run: java stubs/StubServer.java 8765
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    public static HttpServer start(int port) throws Exception {
        final Map<String, byte[]> posted = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String name = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = 200;
            if (exchange.getRequestMethod().equals("POST")) {
                posted.put(name, body);
            } else {
                body = posted.get(name);
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("stub server on http://localhost:" + args[0] + "/");
    }
}
