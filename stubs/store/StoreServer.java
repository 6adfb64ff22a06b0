/*
 * Stand-in for the app store's page of one app, which cannot be reached here. It serves the page
 * that MainActivity.checkForUpdate reads, built from the listing it is given: GET
 * /store/apps/details?id=<id> holds the current version and one div for each recent change; any
 * other id gets 404. Start: java stubs/store/StoreServer.java <port> <id> <version> [change ...]
 */
package store;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StoreServer {
    final HttpServer server;

    /** Serves the listing on loopback; port 0 takes a free one. */
    public StoreServer(int port, String id, String version, String... changes) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean listed = query != null && Arrays.asList(query.split("&")).contains("id=" + id);
            StringBuilder page = new StringBuilder("<html><body>\n<div itemprop=\"softwareVersion\">" + escape(version) + "</div>\n");
            for (String change : changes)
                page.append("<div class=\"recent-change\">").append(escape(change)).append("</div>\n");
            byte[] body = (listed ? page.append("</body></html>\n").toString() : "Not found\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(listed ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The address of the given app's page. */
    public String page(String id) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/store/apps/details?id=" + id;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StoreServer store = new StoreServer(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
        System.out.println("Serving " + store.page(args[1]));
    }
}
