// Stand-in for the stats server behind http://radio-stats.example/android/kazradiofavorite.php,
// which FavoriteSyncTask posts to. It keeps a favourite count per radio_id (add=1 adds one,
// remove=1 takes one off), prints each update and answers with the station's new count.
// Start it with: java stubs/StatsServer.java   (port 80; stubs/hosts maps the name to this machine)
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsServer {

    public static void main(String[] args) throws Exception {
        Map<String, Integer> favorites = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/android/kazradiofavorite.php", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            String radioId = form.getOrDefault("radio_id", "");
            int change = ("1".equals(form.get("add")) ? 1 : 0) - ("1".equals(form.get("remove")) ? 1 : 0);
            int count = favorites.merge(radioId, change, Integer::sum);
            System.out.println("radio_id=" + radioId + " add=" + form.get("add") + " remove=" + form.get("remove")
                    + " -> favourites " + count);
            byte[] answer = String.valueOf(count).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("stats server on port 80");
    }
}
