/*
 * Stand-in for the training-diary web server, which can't be had here: a small
 * in-memory replacement that registers/logs in users (TDSESSION cookie sessions),
 * stores actions, locations and track segments per user (one stdout line each),
 * serves offline map files from MAPDIR, and fakes the static map renderer with a
 * plain PNG (one stdout line per map asked for). Nothing is persisted; everything
 * is lost when it stops.
 *
 * Start (JDK 17, no build):  java stubs/TrainDiaryServer.java PORT MAPDIR
 * It binds to 127.0.0.1:PORT and prints "listening on PORT".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Every request goes through handle, which picks an endpoint by exact raw path, sends 405 on a
 * wrong method and 500 on any thrown exception, and always closes the exchange. The save endpoints
 * accept only a TDSESSION token that register or login has issued. All maps are static and shared
 * across the four worker threads, and main sets mapDir before the server starts.
 */
public class TrainDiaryServer {
    static final String[] LOCATION_KEYS = {"latitude", "longitude", "altitude", "incline", "distance",
            "speed", "time", "currentTime", "trackSegmentOrder"};
    static final String[] SEGMENT_KEYS = {"orderInAction", "startTime", "endTime", "distance", "speed",
            "distanceAtStart"};

    static final Map<String, String> passwords = new ConcurrentHashMap<>();   // user -> password
    static final Map<String, String> sessions = new ConcurrentHashMap<>();    // token -> user
    static final Map<String, List<Map<String, String>>> records = new ConcurrentHashMap<>(); // user -> records
    static final SecureRandom random = new SecureRandom();
    static Path mapDir;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/TrainDiaryServer.java PORT MAPDIR");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        mapDir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", TrainDiaryServer::handle);
        server.start();
        System.out.println("listening on " + port);
        System.out.flush();
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery(), false);
            switch (path) {
                case "/traingdiary/createUserMobile" -> { if (is(ex, method, "POST")) register(ex); }
                case "/traingdiary/loginMobile" -> { if (is(ex, method, "POST")) login(ex); }
                case "/traingdiary/startNewAction" -> {
                    if (is(ex, method, "GET")) save(ex, q, "action", new String[]{"actionType", "startTime"},
                            new String[]{"distance", "endTime"}, false);
                }
                case "/traingdiary1/saveLocation" -> { if (is(ex, method, "GET")) save(ex, q, "location", LOCATION_KEYS, new String[0], false); }
                case "/traingdiary1/saveTrackSegment" -> { if (is(ex, method, "GET")) save(ex, q, "segment", SEGMENT_KEYS, new String[0], false); }
                case "/traingdiary1/saveLocationBatch" -> { if (is(ex, method, "GET")) save(ex, q, "location", LOCATION_KEYS, new String[0], true); }
                case "/traingdiary1/saveTrackSegmentBatch" -> { if (is(ex, method, "GET")) save(ex, q, "segment", SEGMENT_KEYS, new String[0], true); }
                case "/traingdiary/getLocalMaps" -> { if (is(ex, method, "GET")) localMap(ex, q.get("file_name")); }
                case "/maps/api/staticmap" -> { if (is(ex, method, "GET")) staticMap(ex, q.get("size")); }
                default -> reply(ex, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { reply(ex, 500, "error"); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    static boolean is(HttpExchange ex, String method, String wanted) throws IOException {
        if (method.equals(wanted)) return true;
        reply(ex, 405, "method not allowed");
        return false;
    }

    static void register(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        String user = form.get("userName"), pass = form.get("password");
        if (user == null || user.isEmpty() || pass == null) { reply(ex, 400, "userName and password required"); return; }
        if (passwords.putIfAbsent(user, pass) != null) { reply(ex, 409, "user exists"); return; }
        startSession(ex, user);
        reply(ex, 200, "registered");
    }

    static void login(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        String user = form.get("userName"), pass = form.get("password");
        if (user == null || pass == null || !pass.equals(passwords.get(user))) { reply(ex, 401, "bad login"); return; }
        startSession(ex, user);
        reply(ex, 200, "logged in");
    }

    static void startSession(HttpExchange ex, String user) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        sessions.put(token.toString(), user);
        ex.getResponseHeaders().add("Set-Cookie", "TDSESSION=" + token + "; Path=/");
    }

    /** The user of the TDSESSION cookie, or null. */
    static String sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq < 0 || !part.substring(0, eq).trim().equals("TDSESSION")) continue;
                String token = part.substring(eq + 1).trim();
                if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\""))
                    token = token.substring(1, token.length() - 1);
                String user = sessions.get(token);
                if (user != null) return user;
            }
        }
        return null;
    }

    /** Stores one record (or one per list position when batch) for the session's user. */
    static void save(HttpExchange ex, Map<String, String> q, String kind, String[] required, String[] optional,
                     boolean batch) throws IOException {
        String user = sessionUser(ex);
        if (user == null) { reply(ex, 401, "no session"); return; }
        for (String k : required) if (q.get(k) == null) { reply(ex, 400, "missing " + k); return; }
        List<String> keys = new ArrayList<>(Arrays.asList(required));
        for (String k : optional) if (q.get(k) != null) keys.add(k);
        int n = 1;
        Map<String, String[]> columns = new HashMap<>();
        for (String k : keys) {
            String[] values = batch ? q.get(k).split(",", -1) : new String[]{q.get(k)};
            if (k.equals(keys.get(0))) n = values.length;
            else if (values.length != n) { reply(ex, 400, "list lengths differ"); return; }
            columns.put(k, values);
        }
        List<Map<String, String>> mine = records.computeIfAbsent(user, u -> Collections.synchronizedList(new ArrayList<>()));
        synchronized (System.out) {
            for (int i = 0; i < n; i++) {
                Map<String, String> rec = new LinkedHashMap<>();
                rec.put("kind", kind);
                StringBuilder line = new StringBuilder(user + " " + kind);
                for (String k : keys) {
                    rec.put(k, columns.get(k)[i]);
                    line.append(' ').append(k).append('=').append(columns.get(k)[i]);
                }
                mine.add(rec);
                System.out.println(line);
            }
            System.out.flush();
        }
        reply(ex, 200, "ok " + n);
    }

    static void localMap(HttpExchange ex, String name) throws IOException {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            reply(ex, 404, "not found"); return;
        }
        Path file = mapDir.resolve(name);
        if (!Files.isRegularFile(file)) { reply(ex, 404, "not found"); return; }
        long size = Files.size(file);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        if (size > 0) try (OutputStream out = ex.getResponseBody()) { Files.copy(file, out); }
        System.out.println("map " + name + " " + size);
        System.out.flush();
    }

    /** Stand-in for the static map renderer: a plain light PNG of the asked size with a thin border. */
    static void staticMap(HttpExchange ex, String size) throws IOException {
        // Only the size parameter is read here; every other query parameter is ignored apart from
        // being printed. So center, zoom and markers never change the image, while the public
        // static map service draws map content from them.
        int w, h;
        try {
            String[] wh = size.toLowerCase().split("x", -1);
            if (wh.length != 2) throw new IllegalArgumentException();
            w = Integer.parseInt(wh[0]);
            h = Integer.parseInt(wh[1]);
        } catch (RuntimeException e) { reply(ex, 400, "bad size"); return; }
        if (w < 1 || w > 2048 || h < 1 || h > 2048) { reply(ex, 400, "bad size"); return; }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xdfe8d0));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x8a9a78));
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) { png.writeTo(out); }
        System.out.println("staticmap " + ex.getRequestURI().getRawQuery());
        System.out.flush();
    }

    static Map<String, String> readForm(HttpExchange ex) throws IOException {
        return parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
    }

    /** Splits on & and the first =; decodes values (in query strings a literal '+' is kept as '+'). */
    static Map<String, String> parseQuery(String raw, boolean form) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(form ? value : value.replace("+", "%2B"), StandardCharsets.UTF_8);
                if (form) key = URLDecoder.decode(key, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException keepRaw) { }
            out.putIfAbsent(key, value);
        }
        return out;
    }

    static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
