// A stand-in for the real study-room server, which can't be had here: just enough of it for the
// app's StudyRoom client (core/StudyRoom.kt) to post presence and read a room's members.
//
//   java stubs/RoomServer.java [port]        (default 8787, listens on 127.0.0.1)
//
//   PUT    /rooms/{code}/{memberId}  body: the member's presence JSON  -> the room's members, a JSON array
//   DELETE /rooms/{code}/{memberId}                                    -> the room's remaining members
//   GET    /rooms/{code}                                               -> the room's members
//
// Each member's JSON is kept as posted, with the time it came; members who left or have not posted
// for 10 minutes are dropped. Nothing is written to disk.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RoomServer {
    private static final long QUIET_MILLIS = 10 * 60 * 1000;

    /** One member's presence as posted, and when. */
    private record Entry(String json, long at) {}

    /** Room code -> member id -> latest presence, in the order members joined. */
    private static final Map<String, Map<String, Entry>> rooms = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rooms/", RoomServer::handle);
        server.start();
        System.out.println("study-room stub listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            // "/rooms/{code}[/{memberId}]"
            String[] parts = ex.getRequestURI().getPath().substring("/rooms/".length()).split("/");
            String method = ex.getRequestMethod();
            if (parts[0].isEmpty() || parts.length > 2 || (parts.length == 1) != method.equals("GET")) {
                reply(ex, 404, "{\"error\":\"not found\"}");
                return;
            }
            String answer;
            synchronized (rooms) {
                Map<String, Entry> room = rooms.computeIfAbsent(parts[0], k -> new LinkedHashMap<>());
                switch (method) {
                    case "PUT", "POST" -> {
                        String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                        if (!json.startsWith("{")) { reply(ex, 400, "{\"error\":\"expected a JSON object\"}"); return; }
                        room.put(parts[1], new Entry(json, System.currentTimeMillis()));
                    }
                    case "DELETE" -> room.remove(parts[1]);
                    case "GET" -> { }
                    default -> { reply(ex, 405, "{\"error\":\"method not allowed\"}"); return; }
                }
                long now = System.currentTimeMillis();
                room.values().removeIf(e -> now - e.at() >= QUIET_MILLIS);
                if (room.isEmpty()) rooms.remove(parts[0]);
                StringBuilder sb = new StringBuilder("[");
                for (Entry e : room.values()) sb.append(sb.length() > 1 ? "," : "").append(e.json());
                answer = sb.append("]").toString();
            }
            reply(ex, 200, answer);
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
