// Stand-in of the three online blacklist services that the plug-ins ask, which cannot be reached here.
// An HTTP server on 127.0.0.1 that the server's JVM uses as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so the plug-ins' URLs stay as written.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Blacklists {
    /** Each service's path and the answers it gives for a listed IP and for any other. */
    private static final Map<String, List<String>> ANSWERS = Map.of(
            "/api", List.of("yes", "no"),                      // stopforumspam
            "/test/", List.of("Y", "N"),                       // botscout
            "/ythan/proxycheck.php", List.of("Y", "N"));       // shroomery

    private Blacklists() {
    }

    /** Serves on that port (0 for a free one) until stopped, listing those IP addresses. */
    public static HttpServer start(int port, Set<String> listed) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            List<String> answers = ANSWERS.get(exchange.getRequestURI().getPath());
            String query = exchange.getRequestURI().getQuery();
            String ip = query != null && query.startsWith("ip=") ? query.substring(3) : "";
            byte[] body = answers == null ? new byte[0]
                    : answers.get(listed.contains(ip) ? 0 : 1).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answers == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -cp server.jar standin.Blacklists <port> [listed ip ...]");
            System.exit(2);
        }
        List<String> listed = Arrays.asList(args).subList(1, args.length);
        start(Integer.parseInt(args[0]), Set.copyOf(listed));
        System.out.println("Blacklist services on 127.0.0.1:" + args[0] + ", listing " + String.join(" ", listed));
    }
}
