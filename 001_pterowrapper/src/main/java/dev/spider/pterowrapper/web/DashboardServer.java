package dev.spider.pterowrapper.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.config.WrapperConfig;
import dev.spider.pterowrapper.discord.DiscordBotPlugin;
import dev.spider.pterowrapper.minecraft.MinecraftServerManager;
import dev.spider.pterowrapper.node.NodeProcessManager;
import dev.spider.pterowrapper.python.PythonProcessManager;
import dev.spider.pterowrapper.tunnel.TunnelInstance;
import dev.spider.pterowrapper.util.Errors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The web dashboard: one page (HTML and plain JavaScript shipped as resources) and a JSON API
 * under /api/, on the JDK's HTTP server. Every /api/ call except login needs a session cookie
 * given by a login with dashboard.password (and, with 2FA on, a current TOTP code).
 */
public class DashboardServer {

    private static final String SESSION_COOKIE = "PWSESSION";
    private static final long SESSION_TTL_MS = 12 * 60 * 60 * 1000L;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One API call: the parsed JSON body (empty for a GET) and the query parameters. */
    interface Handler {
        Object handle(JsonObject body, Map<String, String> query, HttpExchange ex) throws Exception;
    }

    /** An answer with a status other than 200. */
    record ApiError(int status, String error) {}

    private final PteroWrapper wrapper;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    public DashboardServer(PteroWrapper wrapper) {
        this.wrapper = wrapper;
        routes.put("GET /api/session", (b, q, ex) -> Map.of("loggedIn", validSession(ex),
                "totpRequired", wrapper.getConfig().isTotpEnabled()));
        routes.put("POST /api/logout", (b, q, ex) -> logout(ex));
        routes.put("GET /api/overview", (b, q, ex) -> overview());
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    public synchronized void start() {
        if (server != null) return;
        WrapperConfig config = wrapper.getConfig();
        try {
            server = HttpServer.create(new InetSocketAddress(config.getDashboardBindAddress(), config.getDashboardPort()), 0);
            executor = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "PteroWrapper-Dashboard");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.createContext("/api/", this::handleApi);
            server.createContext("/", this::handleStatic);
            server.start();
            wrapper.log("[Dashboard] Listening on http://" + config.getDashboardBindAddress() + ":" + config.getDashboardPort());
        } catch (IOException e) {
            server = null;
            wrapper.log("[Dashboard] Failed to start: " + Errors.describe(e));
        }
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        sessions.clear();
        wrapper.log("[Dashboard] Stopped.");
    }

    // ── static page ──────────────────────────────────────────────────────────

    private void handleStatic(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String resource = switch (path) {
            case "/", "/index.html" -> "/web/index.html";
            case "/app.js" -> "/web/app.js";
            default -> null;
        };
        try (ex) {
            InputStream in = resource == null ? null : getClass().getResourceAsStream(resource);
            if (in == null) {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] bytes;
            try (in) { bytes = in.readAllBytes(); }
            send(ex, 200, resource.endsWith(".js") ? "application/javascript; charset=utf-8" : "text/html; charset=utf-8", bytes);
        }
    }

    // ── API ──────────────────────────────────────────────────────────────────

    private void handleApi(HttpExchange ex) throws IOException {
        try (ex) {
            String key = ex.getRequestMethod().toUpperCase(Locale.ROOT) + " " + ex.getRequestURI().getPath();
            Object result;
            try {
                Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
                if (key.equals("POST /api/login")) {
                    result = login(readBody(ex), ex);
                } else if (!validSession(ex) && !key.equals("GET /api/session")) {
                    result = new ApiError(401, "Not logged in.");
                } else {
                    Handler h = routes.get(key);
                    result = h == null ? new ApiError(404, "Unknown API call: " + key)
                            : h.handle(ex.getRequestMethod().equalsIgnoreCase("POST") ? readBody(ex) : new JsonObject(), query, ex);
                }
            } catch (Exception e) {
                result = new ApiError(500, Errors.describe(e));
            }
            if (result == Streamed.INSTANCE) return;
            int status = 200;
            if (result instanceof ApiError err) {
                status = err.status();
                result = Map.of("error", err.error());
            }
            send(ex, status, "application/json; charset=utf-8", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Returned by a handler that has written its own answer. */
    enum Streamed { INSTANCE }

    private Object login(JsonObject body, HttpExchange ex) {
        WrapperConfig config = wrapper.getConfig();
        String password = str(body, "password");
        if (!MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8),
                config.getDashboardPassword().getBytes(StandardCharsets.UTF_8))) {
            return new ApiError(401, "Wrong password.");
        }
        if (config.isTotpEnabled() && !verifyTotp(config.getTotpSecret(), str(body, "code"))) {
            return new ApiError(401, "Wrong or missing 2FA code.");
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = hex(bytes);
        sessions.put(token, System.currentTimeMillis() + SESSION_TTL_MS);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly; SameSite=Strict");
        return Map.of("ok", true);
    }

    private Object logout(HttpExchange ex) {
        String token = sessionToken(ex);
        if (token != null) sessions.remove(token);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return Map.of("ok", true);
    }

    private boolean validSession(HttpExchange ex) {
        String token = sessionToken(ex);
        if (token == null) return false;
        Long expiry = sessions.get(token);
        if (expiry == null) return false;
        if (expiry < System.currentTimeMillis()) {
            sessions.remove(token);
            return false;
        }
        return true;
    }

    private String sessionToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(SESSION_COOKIE + "=")) return p.substring(SESSION_COOKIE.length() + 1);
            }
        }
        return null;
    }

    private Object overview() {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> node = new ArrayList<>();
        for (NodeProcessManager m : wrapper.getAllNodeManagers().values()) {
            node.add(process(m.getBotName(), m.getState().name(), m.getPid(), m.getUptimeString()));
        }
        List<Map<String, Object>> python = new ArrayList<>();
        for (PythonProcessManager m : wrapper.getAllPythonManagers().values()) {
            python.add(process(m.getBotName(), m.getState().name(), m.getPid(), m.getUptimeString()));
        }
        List<Map<String, Object>> minecraft = new ArrayList<>();
        for (MinecraftServerManager m : wrapper.getAllMinecraftManagers().values()) {
            minecraft.add(process(m.getName(), m.getState().name(), m.getPid(), m.getUptimeString()));
        }
        List<Map<String, Object>> tunnels = new ArrayList<>();
        for (TunnelInstance t : wrapper.getTunnelManager().getAllTunnels()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", t.getName());
            m.put("provider", t.getProviderName());
            m.put("state", t.getState().name());
            m.put("publicUrl", t.getPublicUrl());
            tunnels.add(m);
        }
        DiscordBotPlugin bot = wrapper.getDiscordBot();
        Map<String, Object> discord = new LinkedHashMap<>();
        discord.put("enabled", wrapper.getConfig().isDiscordBotEnabled());
        discord.put("connected", bot != null && bot.isConnected());
        discord.put("botTag", bot != null ? bot.getBotTag() : null);
        discord.put("lastError", bot != null ? bot.getLastError() : null);
        out.put("version", wrapper.getVersion());
        out.put("node", node);
        out.put("python", python);
        out.put("minecraft", minecraft);
        out.put("tunnels", tunnels);
        out.put("discord", discord);
        return out;
    }

    private static Map<String, Object> process(String name, String state, int pid, String uptime) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("state", state);
        m.put("pid", pid > 0 ? pid : null);
        m.put("uptime", uptime);
        return m;
    }

    // ── TOTP (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits) ───────────────

    /** True when {@code code} is the secret's code for this 30-second step or one step either side. */
    static boolean verifyTotp(String base32Secret, String code) {
        if (base32Secret == null || base32Secret.isBlank() || code == null || !code.trim().matches("\\d{6}")) return false;
        byte[] key = base32Decode(base32Secret);
        long step = System.currentTimeMillis() / 1000L / 30L;
        for (long s = step - 1; s <= step + 1; s++) {
            if (totp(key, s).equals(code.trim())) return true;
        }
        return false;
    }

    private static String totp(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = h[h.length - 1] & 0x0f;
            int binary = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16)
                    | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
            return String.format("%06d", binary % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32Decode(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        String clean = s.replace("=", "").replace(" ", "").toUpperCase(Locale.ROOT);
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : clean.toCharArray()) {
            int v = alphabet.indexOf(c);
            if (v < 0) continue;
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        byte[] result = new byte[out.position()];
        out.flip();
        out.get(result);
        return result;
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank()) return new JsonObject();
        JsonElement el = JsonParser.parseString(text);
        return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isBlank()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(k, v);
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
