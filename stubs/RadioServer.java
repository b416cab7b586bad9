/*
 * Stand-in for the radio backend, which can't be had here: a small working server on 127.0.0.1 for
 * the calls RadioForegroundService makes (channel lease, audio chunks, SOS alerts), JDK only.
 * Start: java stubs/RadioServer.java PORT TOKEN=NAME [TOKEN=NAME ...]   (each pair is a guard)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadioServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"|([^,}\\s]+))");

    /** A stored chunk or alert: server time, the sender's token, and its JSON as served. */
    private record Item(long time, String sender, String json) {}

    private final Map<String, String> guards = new HashMap<>();
    private final List<Item> chunks = new ArrayList<>();
    private final List<Item> alerts = new ArrayList<>();
    private String holder;
    private String channelToken = "";
    private long leaseMs;
    private long leaseUntil;
    private long lastTime;
    private int counter;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args);
        System.out.println("RadioServer en http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** args: port (0 picks a free one), then TOKEN=NAME for each guard. */
    public static HttpServer start(String[] args) throws IOException {
        RadioServer radio = new RadioServer();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            radio.guards.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", radio::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String guard = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String since = query != null && query.startsWith("since=") ? URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8) : "";
        Map<String, String> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean post = "POST".equals(exchange.getRequestMethod());
        long now = Math.max(lastTime + 1, System.currentTimeMillis());
        lastTime = now;
        if (!guards.containsKey(guard)) send(exchange, 401, "{\"error\":\"unauthorized\"}");
        else if (post && path.equals("/api/security/radio/channel")) send(exchange, 200, channel(guard, body, now));
        else if (post && path.equals("/api/security/radio/chunks")) {
            if (channelToken.isEmpty() || !channelToken.equals(body.get("channelToken")) || now > leaseUntil) {
                send(exchange, 409, "{\"error\":\"channel not held\"}");
                return;
            }
            leaseUntil = now + leaseMs;
            chunks.add(new Item(now, guard, "{\"id\":\"chunk-" + (++counter) + "\",\"messageId\":" + quote(body.get("messageId"))
                + ",\"sequence\":" + number(body.get("sequence")) + ",\"createdAtMs\":" + now + ",\"senderName\":"
                + quote(guards.get(guard)) + ",\"audio\":" + quote(body.get("audio")) + "}"));
            send(exchange, 200, "{\"ok\":true}");
        } else if (path.equals("/api/security/radio/chunks")) {
            send(exchange, 200, "{\"chunks\":" + after(chunks, guard, since) + ",\"serverTimeMs\":" + now + "}");
        } else if (post && path.equals("/api/security/alerts")) {
            alerts.add(new Item(now, guard, "{\"id\":\"alert-" + (++counter) + "\",\"workerName\":" + quote(guards.get(guard))
                + ",\"detail\":" + quote(body.getOrDefault("detail", "")) + "}"));
            send(exchange, 200, "{\"ok\":true}");
        } else if (path.equals("/api/security/alerts")) {
            send(exchange, 200, "{\"alerts\":" + after(alerts, guard, since) + ",\"serverTime\":\"" + now + "\"}");
        } else send(exchange, 404, "{\"error\":\"not found\"}");
    }

    /** acquire: granted when the channel is free, its lease ran out, or the asker holds it. release: frees it. */
    private String channel(String guard, Map<String, String> body, long now) {
        if ("release".equals(body.get("action"))) {
            boolean released = !channelToken.isEmpty() && channelToken.equals(body.get("channelToken"));
            if (released) { holder = null; channelToken = ""; }
            return "{\"released\":" + released + "}";
        }
        if (holder != null && now <= leaseUntil && !holder.equals(guard)) {
            return "{\"granted\":false,\"holderName\":" + quote(guards.get(holder)) + "}";
        }
        holder = guard;
        channelToken = UUID.randomUUID().toString();
        leaseMs = Long.parseLong(number(body.getOrDefault("leaseMs", "6000")));
        leaseUntil = now + leaseMs;
        return "{\"granted\":true,\"channelToken\":" + quote(channelToken) + "}";
    }

    /** Items of other guards after since (all of them for an empty since), as a JSON array. */
    private static String after(List<Item> items, String guard, String since) {
        long from = since.isEmpty() ? Long.MIN_VALUE : Long.parseLong(since);
        StringBuilder out = new StringBuilder("[");
        for (Item item : items) {
            if (item.time() <= from || item.sender().equals(guard)) continue;
            if (out.length() > 1) out.append(',');
            out.append(item.json());
        }
        return out.append(']').toString();
    }

    /** Reads the top-level fields of a flat JSON object, strings unescaped. */
    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            String text = matcher.group(2);
            if (text == null) { fields.put(matcher.group(1), matcher.group(3)); continue; }
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c != '\\') { value.append(c); continue; }
                char escaped = text.charAt(++i);
                if (escaped == 'u') { value.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; }
                else value.append(switch (escaped) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> escaped; });
            }
            fields.put(matcher.group(1), value.toString());
        }
        return fields;
    }

    private static String number(String value) {
        return value == null || !value.matches("-?\\d+") ? "0" : value;
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : (value == null ? "" : value).toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
