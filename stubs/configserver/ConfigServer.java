// Stand-in for the config server behind Gate.CHECK_URL, which can't be reached from here. It serves
// a config file's bytes at /launcher.json on 127.0.0.1; any other path answers 404. Point the gate
// at it with the system property gate.url. Run alone: java stubs/configserver/ConfigServer.java FILE PORT
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConfigServer {
    private ConfigServer() {}

    /** Port 0 takes a free port; the server's address tells which. */
    public static HttpServer start(final Path config, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/launcher.json", exchange -> {
            byte[] body = Files.readAllBytes(config);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
    }
}
