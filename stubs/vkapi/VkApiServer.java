// Stand-in for VK's API server (https://api.vk.com), which can't be reached here. It serves over
// HTTPS just the methods that the app and the VK SDK call, each answer computed from the request
// and from its catalogue (catalogue.tsv beside it), and under /audio/ the bytes of each track's url.
// Run alone: java stubs/vkapi/VkApiServer.java CATALOGUE KEYSTORE PASSWORD [PORT]
// (with-stand-in.sh makes the keystore and the hosts file, and runs it around a command).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VkApiServer {

    static String[] user;
    static List<String[]> albums = new ArrayList<>();
    static List<String[]> tracks = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t");
            switch (cells[0]) {
                case "user": user = cells; break;
                case "album": albums.add(cells); break;
                case "track": tracks.add(cells); break;
            }
        }
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/method/", VkApiServer::method);
        server.createContext("/audio/", VkApiServer::audioFile);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("VK API stand-in on 127.0.0.1:" + port);
    }

    static void method(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String name = exchange.getRequestURI().getPath().substring("/method/".length());
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
        String answer;
        // Any non-empty access_token passes here, whereas the real API also answers invalid or
        // expired tokens with error 5.
        if (params.getOrDefault("access_token", "").isEmpty()) {
            answer = error(5, "User authorization failed: no access_token passed.");
        } else {
            answer = answer(name, params, base);
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    static String answer(String name, Map<String, String> params, String base) {
        switch (name) {
            case "users.get":
                return "{\"response\":[{\"id\":" + user[1] + ",\"first_name\":" + quote(user[2])
                        + ",\"last_name\":" + quote(user[3]) + "}]}";
            case "stats.trackVisitor":
                return "{\"response\":1}";
            case "audio.getAlbums":
                List<String> items = new ArrayList<>();
                for (String[] album : albums) {
                    items.add("{\"id\":" + album[1] + ",\"owner_id\":" + user[1] + ",\"title\":" + quote(album[2]) + "}");
                }
                return page(items, params);
            case "audio.get":
                String album = params.getOrDefault("album_id", "0");
                return tracks(params, base, t -> t[6].contains("my") && (album.equals("0") || t[2].equals(album)));
            case "audio.getRecommendations":
                return tracks(params, base, t -> t[6].contains("rec"));
            case "audio.getPopular":
                return tracks(params, base, t -> t[6].contains("pop"));
            case "audio.search":
                String q = params.getOrDefault("q", "").toLowerCase();
                if (q.isEmpty()) {
                    return error(100, "One of the parameters specified was missing or invalid: q is undefined");
                }
                return tracks(params, base, t -> (t[3] + " " + t[4]).toLowerCase().contains(q));
            default:
                return error(3, "Unknown method passed");
        }
    }

    static String tracks(Map<String, String> params, String base, Predicate<String[]> chosen) {
        List<String> items = new ArrayList<>();
        for (String[] t : tracks) {
            if (chosen.test(t)) {
                items.add("{\"id\":" + t[1] + ",\"owner_id\":" + user[1] + ",\"artist\":" + quote(t[3])
                        + ",\"title\":" + quote(t[4]) + ",\"duration\":" + t[5]
                        + ",\"url\":" + quote(base + "/audio/" + t[1] + ".mp3")
                        + (t[2].equals("0") ? "" : ",\"album_id\":" + t[2]) + "}");
            }
        }
        return page(items, params);
    }

    static String page(List<String> items, Map<String, String> params) {
        int offset = Math.min(Integer.parseInt(params.getOrDefault("offset", "0")), items.size());
        int count = Integer.parseInt(params.getOrDefault("count", Integer.toString(items.size())));
        List<String> shown = items.subList(offset, Math.min(items.size(), offset + count));
        return "{\"response\":{\"count\":" + items.size() + ",\"items\":[" + String.join(",", shown) + "]}}";
    }

    /**
     * The bytes of a track: as many as a hundred per second of its duration, the same on every
     * request, so that a download has real content and a length.
     */
    static void audioFile(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceAll("^/audio/|\\.mp3$", "");
        for (String[] t : tracks) {
            if (t[1].equals(id)) {
                byte[] bytes = new byte[Integer.parseInt(t[5]) * 100];
                // The body is seeded random bytes, so unlike a real track file it is not decodable
                // MP3 audio.
                new Random(Long.parseLong(id)).nextBytes(bytes);
                send(exchange, 200, "audio/mpeg", bytes);
                return;
            }
        }
        send(exchange, 404, "text/plain", "no such track".getBytes(StandardCharsets.UTF_8));
    }

    static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static String error(int code, String message) {
        // request_params is always empty here, whereas the real API lists the request's parameters
        // in it.
        return "{\"error\":{\"error_code\":" + code + ",\"error_msg\":" + quote(message) + ",\"request_params\":[]}}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("/", "\\/") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
