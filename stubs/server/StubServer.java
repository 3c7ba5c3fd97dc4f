/*
 * STAND-IN for the app's price-levels server, which can't be had here. Plain Java 17, no
 * dependencies. It serves what the app's Api calls, over HTTPS with its own key (stubs/stub.p12,
 * whose pin Api trusts by default):
 *   POST /login, /stream, /prefs  (form fields key, device, ver; prefs also fcm, lang, alerts)
 * Keys, their expiry and revocation come from stubs/keys.txt; each key is bound to the first
 * device that uses it, and a key that tries to log in more than 5 times a minute gets 429.
 * The stream sends auth, a snap of the current state, then each published event, folding it into
 * that state. Prefs are kept per key, in memory.
 *
 * Run from the project root:   java stubs/server/StubServer.java [port]   (default 8443)
 * and publish an event by typing it on its input, one a line:   price {"bid":4170.5,"ask":4170.8}
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {

    /** One "name": value pair of a flat JSON object, the value raw. */
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    private final HttpsServer http;
    private final Map<String, Long> expiry = new HashMap<>();
    private final Set<String> revoked = new HashSet<>();
    private final Map<String, String> bound = new HashMap<>();
    private final Map<String, Deque<Long>> tries = new HashMap<>();
    private final Map<String, Map<String, String>> prefs = new ConcurrentHashMap<>();
    /** The snap's top-level fields, each as raw JSON. */
    private final Map<String, String> state = new LinkedHashMap<>();
    private final List<HttpExchange> streams = new CopyOnWriteArrayList<>();

    public StubServer(int port) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/keys.txt"))) {
            String[] k = line.trim().split("\\s+");
            if (k.length < 2 || k[0].startsWith("#")) continue;
            expiry.put(k[0], Long.parseLong(k[1]));
            if (k.length > 2 && k[2].equals("revoked")) revoked.add(k[0]);
        }
        char[] pass = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/login", this::login);
        http.createContext("/stream", this::stream);
        http.createContext("/prefs", this::savePrefs);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Stops serving and drops every open stream. */
    public void stop() {
        http.stop(0);
        for (HttpExchange x : streams) x.close();
    }

    /** The last prefs stored for a key (fcm, lang, alerts), or null. */
    public Map<String, String> prefs(String key) {
        return prefs.get(key);
    }

    /** Folds one event into the state and sends it to every open stream. */
    public synchronized void publish(String name, String data) {
        switch (name) {
            case "sw" -> {
                // Oldest first, as the snap lists them.
                String list = state.getOrDefault("sw", "[]");
                String inner = list.substring(1, list.length() - 1).trim();
                state.put("sw", "[" + (inner.isEmpty() ? "" : inner + ",") + data + "]");
            }
            case "swlist" -> state.put("sw", data);
            case "ver" -> {
                Matcher m = FIELD.matcher(data);
                while (m.find()) state.put(m.group(1), m.group(2));
            }
            default -> state.put(name, data);
        }
        for (HttpExchange x : streams) {
            try {
                send(x.getResponseBody(), name, data);
            } catch (IOException e) {
                streams.remove(x);
            }
        }
    }

    private void login(HttpExchange x) throws IOException {
        Map<String, String> f = form(x);
        String key = f.getOrDefault("key", "");
        if (tooOften(key)) {
            reply(x, 429, "{\"err\":\"busy\"}");
            return;
        }
        String err = refusal(key, f.getOrDefault("device", ""));
        reply(x, err == null ? 200 : 403, answer(key, err));
    }

    private void stream(HttpExchange x) throws IOException {
        Map<String, String> f = form(x);
        String key = f.getOrDefault("key", "");
        String err = refusal(key, f.getOrDefault("device", ""));
        if (err != null) {
            reply(x, 403, answer(key, err));
            return;
        }
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody();
        try {
            synchronized (this) {       // nothing published between the snap and the list
                send(out, "auth", "{}");
                send(out, "snap", snap(key));
                streams.add(x);
            }
            while (streams.contains(x)) {
                Thread.sleep(15_000);
                synchronized (this) {
                    out.write(": ping\n\n".getBytes(UTF_8));
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            streams.remove(x);
        }
        x.close();
    }

    private void savePrefs(HttpExchange x) throws IOException {
        Map<String, String> f = form(x);
        String key = f.getOrDefault("key", "");
        String err = refusal(key, f.getOrDefault("device", ""));
        if (err == null) prefs.put(key, f);
        reply(x, err == null ? 200 : 403, answer(key, err));
    }

    /** Null when the key may be used from this device, else why not. The first device binds it. */
    private synchronized String refusal(String key, String device) {
        Long exp = expiry.get(key);
        if (exp == null) return "not_found";
        if (revoked.contains(key)) return "revoked";
        if (exp <= System.currentTimeMillis() / 1000) return "expired";
        if (!bound.computeIfAbsent(key, k -> device).equals(device)) return "other_device";
        return null;
    }

    private synchronized boolean tooOften(String key) {
        long now = System.currentTimeMillis();
        Deque<Long> t = tries.computeIfAbsent(key, k -> new ArrayDeque<>());
        while (!t.isEmpty() && t.peekFirst() < now - 60_000) t.pollFirst();
        t.addLast(now);
        return t.size() > 5;
    }

    private String answer(String key, String err) {
        return "{" + (err == null ? "" : "\"err\":\"" + err + "\",")
                + "\"expires_at\":" + expiry.getOrDefault(key, 0L) + "}";
    }

    private String snap(String key) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        state.forEach((k, v) -> j.add("\"" + k + "\":" + v));
        return j.add("\"expires_at\":" + expiry.get(key)).toString();
    }

    private static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) f.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return f;
    }

    private static void reply(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    private static void send(OutputStream out, String name, String data) throws IOException {
        out.write(("event: " + name + "\ndata: " + data.replace("\n", "\ndata: ") + "\n\n").getBytes(UTF_8));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("stand-in server on https://localhost:" + s.port() + "; events: <name> <json>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] p = line.trim().split("\\s+", 2);
            if (p.length == 2) s.publish(p[0], p[1]);
        }
    }
}
