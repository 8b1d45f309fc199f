/*
 * Stand-in for the web servers of the legal pages, whose real addresses are unknown: it serves
 * every page /<name>.html as a plain page titled by its name, on this machine's loopback address.
 * Start it with: java -cp target/classes legalpages.LegalPageServer [port]  (port 8089 by default,
 * the one that the legal pages' addresses in res/values/strings.xml name, on localhost).
 */
package legalpages;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LegalPageServer {
    public static final int DEFAULT_PORT = 8089;

    /** Starts serving on the loopback port and returns the server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().replaceAll("^/|\\.html$", "");
            byte[] page = ("<html><head><title>" + name + "</title></head><body><h1>" + name
                    + "</h1><p>The text of " + name + ".</p></body></html>").getBytes(StandardCharsets.UTF_8);
            boolean found = name.matches("[a-z0-9_]+");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(page);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Serving legal pages on http://localhost:" + port + "/");
    }
}
