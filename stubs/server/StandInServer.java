/*
 * Stand-in for the app's API server, which can't be had here. It serves the three base URLs the app
 * names (api_link, auth_link and api_auth_link, all http://127.0.0.1:8088/; their paths don't
 * overlap) from the data in stubs/server/catalogue.json, plus the media the catalogue points at: a
 * short silent WAV for every stream (and the stream as HLS when its path ends in .m3u8, for the
 * players that take HLS only), one plain PNG for every image and WebVTT text for subtitles.
 * The licence endpoints always refuse. The ad hosts the app names are an ad service that is not
 * rebuilt here.
 *
 * Run it with `java stubs/server/StandInServer.java [port]` from the repository root, or start it in
 * a test with StandInServer.start(8088) and stop() it afterwards.
 */
package com.fenvirix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class StandInServer {
    private static final Map<String, Object> REFUSED = Map.of("status", false, "days", -1, "freeze", 1);

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Object> cat;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> views = new ConcurrentHashMap<>();
    private final Map<String, Object> pins = new ConcurrentHashMap<>();
    private final Map<String, Object> registrations = new ConcurrentHashMap<>();
    private final byte[] wav = wav(2);
    private final byte[] mp3 = mp3(2);
    private final byte[] png = png(16, 9);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        start(port);
        System.out.println("Stand-in API server on http://127.0.0.1:" + port + "/");
    }

    /** Starts a server on 127.0.0.1:port; the catalogue is read from stubs/server under the working directory. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws IOException {
        String text = Files.readString(Path.of("stubs", "server", "catalogue.json"), UTF_8);
        cat = (Map<String, Object>) new Json(text.replace("127.0.0.1:8088", "127.0.0.1:" + port)).value();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Every request seen so far, in order, as "METHOD /raw/path?rawquery" (the query only when sent). */
    public List<String> requests() {
        return List.copyOf(requests);
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        requests.add(ex.getRequestMethod() + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        try {
            List<String> segments = new ArrayList<>();
            for (String s : uri.getRawPath().split("/")) {
                if (!s.isEmpty()) segments.add(URLDecoder.decode(s.replace("+", "%2B"), UTF_8));
            }
            Map<String, String> query = new LinkedHashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
                }
            }
            String key = ex.getRequestMethod() + " " + String.join("/", segments);
            Object out;
            try {
                out = route(key, query, ex.getRequestBody().readAllBytes());
            } catch (RuntimeException e) {
                send(ex, 400, "text/plain", String.valueOf(e).getBytes(UTF_8));
                return;
            }
            if (out == null) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            else if (out instanceof byte[]) send(ex, 200, type(key), (byte[]) out);
            else send(ex, 200, "application/json; charset=utf-8", Json.write(out).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object route(String k, Map<String, String> q, byte[] body) {
        List<String> g = new ArrayList<>();
        // Licence checks: refused whatever is sent.
        if (k.equals("GET api/check") || k.equals("GET api/check1")) return REFUSED;
        if (k.equals("GET api/check_token")) return Map.of("status", false);
        if (match(k, "GET api/v1/subscribers/MAC/(.+)", g)) return Map.of("RemainingDays", -1, "Mac", false);

        if (k.equals("GET api/version")) return cat.get("version");
        // Live channels and radio (auth_link)
        if (k.equals("GET api/category")) return cat.get("channel_categories");
        if (match(k, "GET api/category/id/(.+)", g)) return where("channels", c -> g.get(1).equals(c.get("category")), Function.identity());
        if (k.equals("GET api/live")) {
            String title = q.getOrDefault("title", "");
            return where("channels", c -> has(c.get("name"), title) || has(c.get("title"), title), Function.identity());
        }
        if (k.equals("GET api/radio")) return cat.get("radio");
        if (k.equals("GET api/list/features")) return features();
        // Movies (api_link)
        if (k.equals("GET api/movie/category/all")) return cat.get("movie_categories");
        if (match(k, "GET api/movie/category/id/(.+)", g)) return where("movies", m -> g.get(1).equals(str(m.get("category_id"))), this::movie);
        if (k.equals("GET api/movie/all")) return where("movies", m -> true, this::movie);
        if (match(k, "GET api/movie/id/([^/]+)", g)) return byId("movies", g.get(1), this::movie);
        if (match(k, "GET api/movie/search/(title|description)/(.+)", g)) return where("movies", m -> has(m.get(g.get(1)), g.get(2)), this::movie);
        if (match(k, "GET api/movie/search/tag/(.+)", g)) return where("movies", m -> tagged(m.get("tags"), g.get(1)), this::movie);
        if (match(k, "PUT api/movie/([^/]+)/update", g)) return count("movies", g.get(1));
        if (match(k, "GET movie/id/([^/]+)/subtitle-vtt", g)) {
            Map<String, Object> m = byId("movies", g.get(1), Function.identity());
            return m == null ? null : vtt(str(m.get("title")));
        }
        if (k.equals("GET api/subtitle/all")) return ((Map<String, Object>) cat.get("subtitles")).getOrDefault(q.getOrDefault("videoUrl", ""), List.of());
        // Series (api_link)
        if (k.equals("GET api/series/category/all")) return cat.get("series_categories");
        if (match(k, "GET api/series/category/id/(.+)", g)) return where("series", s -> g.get(1).equals(str(s.get("category_id"))), this::series);
        if (k.equals("GET api/series/all")) return where("series", s -> true, this::series);
        if (match(k, "GET api/series/id/([^/]+)", g)) return byId("series", g.get(1), this::series);
        if (match(k, "GET api/series/id/([^/]+)/season/all", g)) {
            Map<String, Object> s = byId("series", g.get(1), Function.identity());
            if (s == null) return null;
            List<Object> out = new ArrayList<>();
            for (Object season : (List<Object>) s.get("seasons")) out.add(Map.of("season_num", ((Map<String, Object>) season).get("season_num")));
            return out;
        }
        if (match(k, "GET api/series/id/([^/]+)/season/id/([^/]+)", g)) {
            Map<String, Object> s = byId("series", g.get(1), Function.identity());
            if (s == null) return null;
            for (Object season : (List<Object>) s.get("seasons")) {
                if (g.get(2).equals(str(((Map<String, Object>) season).get("season_num")))) return ((Map<String, Object>) season).get("episodes");
            }
            return null;
        }
        if (match(k, "GET api/series/search/(title|description)/(.+)", g)) return where("series", s -> has(s.get(g.get(1)), g.get(2)), this::series);
        if (match(k, "GET api/series/search/tag/(.+)", g)) return where("series", s -> tagged(s.get("tag_list"), g.get(1)), this::series);
        if (match(k, "PUT api/series/episode/([^/]+)/update", g)) return count("episodes", g.get(1));
        // Settings
        if (k.equals("POST password")) return store(pins, body);
        if (k.equals("POST register")) return store(registrations, body);
        // Media the catalogue points at
        if (match(k, "GET media/.+\\.wav", g)) return wav;
        if (match(k, "GET media/.*?([^/]+)\\.m3u8", g)) return hls(g.get(1));
        if (match(k, "GET media/.+\\.mp3", g)) return mp3;
        if (match(k, "GET img/.+\\.png", g)) return png;
        if (match(k, "GET subtitles/(.+)\\.vtt", g)) return vtt(g.get(1));
        return null;
    }

    /** Whether the key matches the regex; if so, groups holds the match's groups. */
    private static boolean match(String key, String regex, List<String> groups) {
        Matcher m = Pattern.compile(regex).matcher(key);
        if (!m.matches()) return false;
        groups.clear();
        for (int i = 0; i <= m.groupCount(); i++) groups.add(m.group(i));
        return true;
    }

    private <T> List<T> where(String list, Predicate<Map<String, Object>> test, Function<Map<String, Object>, T> out) {
        List<T> found = new ArrayList<>();
        for (Object o : (List<Object>) cat.get(list)) {
            if (test.test((Map<String, Object>) o)) found.add(out.apply((Map<String, Object>) o));
        }
        return found;
    }

    private <T> T byId(String list, String id, Function<Map<String, Object>, T> out) {
        List<T> found = where(list, o -> id.equals(str(o.get("id"))), out);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String str(Object o) {
        return String.valueOf(o);
    }

    private static boolean has(Object field, String text) {
        return field != null && field.toString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }

    private static boolean tagged(Object tagNames, String tag) {
        for (Object name : (List<Object>) tagNames) if (tag.equalsIgnoreCase(str(name))) return true;
        return false;
    }

    /** A movie as the app reads it: its category resolved to category, category_ar and category_list, tag names to Tags. */
    private Object movie(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>(m);
        Map<String, Object> category = byId("movie_categories", str(out.remove("category_id")), Function.identity());
        out.put("category", category.get("category"));
        out.put("category_ar", category.get("category_ar"));
        out.put("category_list", category);
        out.put("tags", tags(m.get("tags")));
        return out;
    }

    private Object series(Map<String, Object> s) {
        Map<String, Object> out = new LinkedHashMap<>(s);
        out.remove("seasons");
        out.put("category_list", byId("series_categories", str(out.remove("category_id")), Function.identity()));
        out.put("tag_list", tags(s.get("tag_list")));
        return out;
    }

    private List<Object> tags(Object names) {
        List<Object> out = new ArrayList<>();
        for (Object name : (List<Object>) names) out.addAll(where("tags", t -> name.equals(t.get("name")), Function.identity()));
        return out;
    }

    /** The home rotation: each feature id is a movie id; its rating is the movie's content rating. */
    private List<Object> features() {
        List<Object> out = new ArrayList<>();
        for (Object id : (List<Object>) cat.get("features")) {
            Map<String, Object> m = byId("movies", str(id), Function.identity());
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", m.get("id"));
            f.put("title", m.get("title"));
            f.put("rating", m.get("content_rating"));
            f.put("banner_image", m.get("banner_image"));
            f.put("image_path", m.get("image_path"));
            out.add(f);
        }
        return out;
    }

    private Object count(String kind, String id) {
        boolean known = kind.equals("movies") ? byId("movies", id, Function.identity()) != null
                : !where("series", s -> episode(s, id), Function.identity()).isEmpty();
        return known ? Map.of("views", views.merge(kind + "/" + id, 1, Integer::sum)) : null;
    }

    private static boolean episode(Map<String, Object> series, String id) {
        for (Object season : (List<Object>) series.get("seasons")) {
            for (Object e : (List<Object>) ((Map<String, Object>) season).get("episodes")) {
                if (id.equals(str(((Map<String, Object>) e).get("id")))) return true;
            }
        }
        return false;
    }

    /** Keeps the sent object under its mac and answers it back. */
    private static Object store(Map<String, Object> byMac, byte[] body) {
        Map<String, Object> sent = (Map<String, Object>) new Json(new String(body, UTF_8)).value();
        byMac.put(str(sent.get("mac")), sent);
        return sent;
    }

    private static String type(String key) {
        return key.endsWith(".wav") ? "audio/wav" : key.endsWith(".png") ? "image/png" : key.endsWith(".m3u8")
                ? "application/vnd.apple.mpegurl" : key.endsWith(".mp3") ? "audio/mpeg" : "text/vtt; charset=utf-8";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static byte[] vtt(String text) {
        return ("WEBVTT\n\n00:00:00.000 --> 00:00:02.000\n" + text + "\n").getBytes(UTF_8);
    }

    /** Silence: 8 kHz, 16-bit, mono PCM. */
    private static byte[] wav(int seconds) {
        int rate = 8000, data = rate * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + data).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(UTF_8)).putInt(data);
        return b.array();
    }

    /** The stream as HLS, long enough for the players' five-minute steps: 447 segments of MPEG audio silence. */
    private static byte[] hls(String name) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < 447; i++) b.append("#EXTINF:2.016,\n").append(name).append('-').append(i).append(".mp3\n");
        return b.append("#EXT-X-ENDLIST\n").toString().getBytes(UTF_8);
    }

    /** Silence as MPEG-1 Layer III: 32 kHz mono at 32 kbit/s, 144-byte frames of 1152 samples. */
    private static byte[] mp3(int seconds) {
        byte[] out = new byte[(seconds * 32000 / 1152 + 1) * 144];
        for (int f = 0; f < out.length; f += 144) {
            System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, 0x18, (byte) 0xC0}, 0, out, f, 4);
        }
        return out;
    }

    /** A plain grey RGB image. */
    private static byte[] png(int w, int h) {
        try {
            byte[] rows = new byte[h * (1 + w * 3)];
            Arrays.fill(rows, (byte) 0x80);
            for (int y = 0; y < h; y++) rows[y * (1 + w * 3)] = 0;
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                z.write(rows);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(UTF_8));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Just enough JSON: objects (LinkedHashMap), arrays (ArrayList), strings, Long/Double, booleans and null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (close('}')) return m;
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    m.put(key, value());
                    space();
                } while (next(',', '}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (close(']')) return l;
                do {
                    l.add(value());
                    space();
                } while (next(',', ']'));
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        /** Consumes the opening bracket, and the closing one too if the container is empty. */
        private boolean close(char end) {
            i++;
            space();
            if (s.charAt(i) != end) return false;
            i++;
            return true;
        }

        private boolean next(char more, char end) {
            char c = s.charAt(i++);
            if (c != more && c != end) throw new IllegalArgumentException("expected " + more + " or " + end + " at " + (i - 1));
            return c == more;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 't': c = '\t'; break;
                        case 'r': c = '\r'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                        default: break;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        static String write(Object o) {
            if (o instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            if (o instanceof Map) {
                List<String> parts = new ArrayList<>();
                ((Map<?, ?>) o).forEach((k, v) -> parts.add(write(str(k)) + ":" + write(v)));
                return "{" + String.join(",", parts) + "}";
            }
            if (o instanceof List) {
                List<String> parts = new ArrayList<>();
                for (Object v : (List<?>) o) parts.add(write(v));
                return "[" + String.join(",", parts) + "]";
            }
            return String.valueOf(o);
        }
    }
}
