// Stand-in for the station's servers (profile, RSS, audio, pages, log upload, geo-IP, tracking, ad gateway).
// Run: java stubs/station-server/StationServer.java [port=8089] [dataDir=stubs/station-server/data]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationServer {

    private static final Map<String, String> TYPES = Map.of("json", "application/json", "xml", "application/xml",
            "rss", "application/rss+xml", "html", "text/html; charset=utf-8", "mp3", "audio/mpeg",
            "png", "image/png", "mp4", "video/mp4");
    private static final AtomicInteger COUNTER = new AtomicInteger();
    /** Every request line ("GET /path?query") received, in order (read by the tests). */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/station-server/data").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StationServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Station server on http://" + server.getAddress().getAddress().getHostAddress() + ":" + port
                + "/ serving " + data);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String uri = ex.getRequestURI().toString();
        String path = ex.getRequestURI().getPath();
        System.out.println(method + " " + uri);
        REQUESTS.add(method + " " + uri);
        try {
            if (path.equals("/upload_logs") && method.equals("POST")) {
                String ref = System.currentTimeMillis() / 1000 + "" + COUNTER.incrementAndGet();
                Path dir = Paths.get("target", "uploads");
                Files.createDirectories(dir);
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, dir.resolve("log_" + ref + ".bin"));
                }
                send(ex, 200, "application/json", "{\"result\":\"ok\",\"ref\":\"" + ref + "\"}");
            } else if (path.equals("/geoip")) {
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                send(ex, 200, "application/json", "{\"country_code\":\"" + country(ip) + "\",\"ip\":\"" + ip + "\"}");
            } else if (path.equals("/track") || path.equals("/stream_alert") || path.equals("/delete_account")) {
                send(ex, 200, "application/json", "{\"result\":\"ok\"}");
            } else {
                String name = path.equals("/gateway/getmediavast.php") ? "wideorbit.json" : path.substring(1);
                Path f = data.resolve(name).normalize();
                if (f.startsWith(data) && Files.isRegularFile(f)) {
                    file(ex, f);
                } else {
                    send(ex, 404, "text/plain", "Not found");
                }
            }
        } finally {
            ex.close();
        }
    }

    /** The country of an address in data/geoip.json ({"address or prefix": "code"}, the longest prefix wins), or "". */
    private static String country(String ip) throws IOException {
        String table = Files.readString(data.resolve("geoip.json"));
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"").matcher(table);
        String key = "";
        String code = "";
        while (m.find()) {
            if (ip.startsWith(m.group(1)) && m.group(1).length() > key.length()) {
                key = m.group(1);
                code = m.group(2);
            }
        }
        return code;
    }

    private static void file(HttpExchange ex, Path f) throws IOException {
        String name = f.getFileName().toString();
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f, out);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
