/*
 * Runs the dashboard's HTTP side: handleStatic serves the page's two resources, and handleApi
 * sends each /api/ request to a lambda looked up by its "METHOD path" key in a route table that
 * the constructor fills. handleApi lets login and the session query through, but every other call
 * needs a cookie token found in the sessions map. It parses a JSON body for POSTs, turns the
 * handler's result or exception into a status and Gson JSON, and closes the exchange. Handlers
 * delegate to the wrapper's process, tunnel, file and config managers. Request threads share
 * sessions, pendingTotp and claimSession. start must run before any request is served, and stop
 * drops every session.
 */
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
import dev.spider.pterowrapper.discord.DiscordActions;
import dev.spider.pterowrapper.discord.DiscordBotPlugin;
import dev.spider.pterowrapper.minecraft.FileManager;
import dev.spider.pterowrapper.minecraft.MinecraftServerManager;
import dev.spider.pterowrapper.minecraft.PlayerManager;
import dev.spider.pterowrapper.node.NodeProcessManager;
import dev.spider.pterowrapper.playit.PlayitClaimSession;
import dev.spider.pterowrapper.plugin.PluginLoader;
import dev.spider.pterowrapper.python.PythonProcessManager;
import dev.spider.pterowrapper.tunnel.TunnelInstance;
import dev.spider.pterowrapper.tunnel.TunnelManager;
import dev.spider.pterowrapper.util.Errors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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

    /**
     * Name of the cookie that carries the session token; sessionToken looks for it, and login and
     * logout set it.
     */
    private static final String SESSION_COOKIE = "PWSESSION";
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms, counted from login and never renewed on use, so a
     * session opened at noon stops validating at midnight.
     */
    private static final long SESSION_TTL_MS = 12 * 60 * 60 * 1000L;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** One API call: the parsed JSON body (empty for a GET) and the query parameters. */
    interface Handler {
        /**
         * Returns any object Gson can serialize, an ApiError for a status other than 200, or
         * Streamed.INSTANCE when the handler has written the response itself; handleApi maps
         * exceptions thrown here to statuses.
         */
        Object handle(JsonObject body, Map<String, String> query, HttpExchange ex) throws Exception;
    }

    /** An answer with a status other than 200. */
    record ApiError(int status, String error) {}

    /**
     * Source of the config, managers, scheduler and log used by every route.
     */
    private final PteroWrapper wrapper;
    /**
     * Keyed by upper-case method, a space and the exact path, such as "POST /api/bots/add"; filled
     * only in the constructor and then only read, from many request threads.
     */
    private final Map<String, Handler> routes = new HashMap<>();
    /**
     * Session token to expiry time in epoch milliseconds; a concurrent map because the dashboard's
     * pool threads read and write it at the same time.
     */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Non-null only while listening; start and stop are synchronized so they see and set it
     * consistently.
     */
    private HttpServer server;
    private ExecutorService executor;

    public DashboardServer(PteroWrapper wrapper) {
        this.wrapper = wrapper;
        // handleApi lets this call through without a session, so the page can learn whether it is
        // logged in and whether the login form must ask for a 2FA code.
        routes.put("GET /api/session", (b, q, ex) -> Map.of("loggedIn", validSession(ex),
                "totpRequired", wrapper.getConfig().isTotpEnabled()));
        routes.put("POST /api/logout", (b, q, ex) -> logout(ex));
        routes.put("GET /api/overview", (b, q, ex) -> overview());
        botRoutes();
        minecraftRoutes();
        minecraftToolRoutes();
        fileRoutes();
        tunnelRoutes();
        settingsRoutes();
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    public synchronized void start() {
        // A second start while already listening does nothing.
        if (server != null) return;
        WrapperConfig config = wrapper.getConfig();
        try {
            // A backlog of 0 leaves the connection queue length to the system default.
            server = HttpServer.create(new InetSocketAddress(config.getDashboardBindAddress(), config.getDashboardPort()), 0);
            // Eight daemon threads serve requests, so up to eight calls run at once and further
            // ones wait in the pool's queue; being daemons, the threads do not keep the JVM alive.
            executor = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "PteroWrapper-Dashboard");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            // The JDK server picks the context with the longest matching prefix, so /api/ paths
            // reach handleApi and every other path falls through to handleStatic.
            server.createContext("/api/", this::handleApi);
            server.createContext("/", this::handleStatic);
            server.start();
            wrapper.log("[Dashboard] Listening on http://" + config.getDashboardBindAddress() + ":" + config.getDashboardPort());
        } catch (IOException e) {
            // Reset so that a later start can try to bind again.
            server = null;
            wrapper.log("[Dashboard] Failed to start: " + Errors.describe(e));
        }
    }

    public synchronized void stop() {
        if (server == null) return;
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
        // shutdownNow also interrupts pool threads that are still running handlers.
        executor.shutdownNow();
        server = null;
        // Dropping every session logs every browser out; after the next start each must log in
        // again.
        sessions.clear();
        wrapper.log("[Dashboard] Stopped.");
    }

    // ── static page ──────────────────────────────────────────────────────────

    private void handleStatic(HttpExchange ex) throws IOException {
        // Only the path is matched, so a query string is ignored: /app.js?v=2 still serves the
        // script.
        String path = ex.getRequestURI().getPath();
        // Only these fixed names map to a resource; any other path, including ones with "..", gets
        // null and a 404, so the request path is never used to build a resource name.
        String resource = switch (path) {
            case "/", "/index.html" -> "/web/index.html";
            case "/app.js" -> "/web/app.js";
            default -> null;
        };
        // try-with-resources closes the exchange on every exit, the early 404 return included.
        try (ex) {
            // getResourceAsStream returns null when the resource is not on the classpath, which
            // also ends in the 404 below.
            InputStream in = resource == null ? null : getClass().getResourceAsStream(resource);
            if (in == null) {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] bytes;
            try (in) { bytes = in.readAllBytes(); }
            // The content type follows the resource name: app.js as JavaScript, everything else as
            // HTML.
            send(ex, 200, resource.endsWith(".js") ? "application/javascript; charset=utf-8" : "text/html; charset=utf-8", bytes);
        }
    }

    // ── API ──────────────────────────────────────────────────────────────────

    private void handleApi(HttpExchange ex) throws IOException {
        // Closing the exchange here ends it whatever happened, also after a handler has streamed
        // its own answer.
        try (ex) {
            // A request "post /api/mc/add?x=1" gives the key "POST /api/mc/add": the method is
            // upper-cased and the query is not part of the key.
            String key = ex.getRequestMethod().toUpperCase(Locale.ROOT) + " " + ex.getRequestURI().getPath();
            Object result;
            try {
                // Parsed before dispatch; a malformed percent escape makes URLDecoder throw
                // IllegalArgumentException, which is answered as 400.
                Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
                // Login is the only call handled without a session; it reads its own JSON body.
                if (key.equals("POST /api/login")) {
                    result = login(readBody(ex), ex);
                } else if (!validSession(ex) && !key.equals("GET /api/session")) {
                    result = new ApiError(401, "Not logged in.");
                } else {
                    Handler h = routes.get(key);
                    // Only POSTs have their body parsed as JSON, and GETs get an empty object. The
                    // upload route also gets an empty object and its body stays unread, so its
                    // handler can stream it from the exchange.
                    boolean json = ex.getRequestMethod().equalsIgnoreCase("POST") && !RAW_BODY_ROUTES.contains(key);
                    result = h == null ? new ApiError(404, "Unknown API call: " + key)
                            : h.handle(json ? readBody(ex) : new JsonObject(), query, ex);
                }
            } catch (NotFound e) {
                // Thrown by server() when the named Minecraft server does not exist.
                result = new ApiError(404, e.getMessage());
            } catch (IllegalArgumentException | IllegalStateException e) {
                // Helpers such as macroType, tunnelEntry and minecraftEntry throw
                // IllegalArgumentException for bad input, so the user sees their message with
                // status 400.
                result = new ApiError(400, e.getMessage());
            } catch (Exception e) {
                // Anything else, such as an IOException from a manager, becomes 500 with a
                // description from Errors.
                result = new ApiError(500, Errors.describe(e));
            }
            // The handler has already sent headers and body, so only the closing of the exchange
            // remains.
            if (result == Streamed.INSTANCE) return;
            int status = 200;
            // An ApiError becomes {"error": message} with its own status; every other result is
            // sent with 200.
            if (result instanceof ApiError err) {
                status = err.status();
                result = Map.of("error", err.error());
            }
            send(ex, status, "application/json; charset=utf-8", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Returned by a handler that has written its own answer. */
    enum Streamed { INSTANCE }

    /** Routes whose request body is streamed by the handler instead of parsed as JSON. */
    private static final Set<String> RAW_BODY_ROUTES = Set.of("POST /api/mc/files/upload");

    private Object login(JsonObject body, HttpExchange ex) {
        WrapperConfig config = wrapper.getConfig();
        // A missing password field reads as "" through str.
        String password = str(body, "password");
        // MessageDigest.isEqual compares the two full byte arrays without returning at the first
        // byte that differs.
        if (!MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8),
                config.getDashboardPassword().getBytes(StandardCharsets.UTF_8))) {
            return new ApiError(401, "Wrong password.");
        }
        // With 2FA on, the password and a current code must both pass; a bad code gets its own 401
        // message.
        if (config.isTotpEnabled() && !verifyTotp(config.getTotpSecret(), str(body, "code"))) {
            return new ApiError(401, "Wrong or missing 2FA code.");
        }
        // 32 random bytes become a 64-character hex token.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = hex(bytes);
        // Expiry is fixed at login time plus 12 hours.
        sessions.put(token, System.currentTimeMillis() + SESSION_TTL_MS);
        // With no Max-Age or Expires, the browser keeps the cookie only for its session; HttpOnly
        // hides it from page scripts, and SameSite=Strict keeps it off requests started from other
        // sites.
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly; SameSite=Strict");
        return Map.of("ok", true);
    }

    /**
     * Removing the server-side entry makes the token fail from now on even if the browser keeps
     * it; Max-Age=0 asks the browser to delete the cookie.
     */
    private Object logout(HttpExchange ex) {
        String token = sessionToken(ex);
        if (token != null) sessions.remove(token);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return Map.of("ok", true);
    }

    /**
     * A session is valid when the cookie's token is in the map with an expiry not yet passed; an
     * expired token is removed here, so every later check fails fast.
     */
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

    /**
     * Reads every Cookie header and splits each on ";": for "theme=dark; PWSESSION=ab12" it
     * returns "ab12". The first PWSESSION pair found wins, and null means there is none.
     */
    private String sessionToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(SESSION_COOKIE + "=")) return p.substring(SESSION_COOKIE.length() + 1);
            }
        }
        return null;
    }

    /**
     * Builds the home view from one row per Node.js, Python and Minecraft manager and per tunnel,
     * plus the Discord bot's status; LinkedHashMap keeps the keys in insertion order in the JSON.
     */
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
        // Without a bot plugin, connected is false and the tag and last error are sent as null.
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

    /**
     * Shared row shape for any managed process; a pid of 0 or less is sent as null.
     */
    private static Map<String, Object> process(String name, String state, int pid, String uptime) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("state", state);
        m.put("pid", pid > 0 ? pid : null);
        m.put("uptime", uptime);
        return m;
    }

    // ── Node.js and Python bots ──────────────────────────────────────────────

    private void botRoutes() {
        routes.put("GET /api/bots", (b, q, ex) -> {
            // isNode treats any type but "python", a missing one included, as Node.js.
            boolean node = isNode(q.get("type"));
            List<Map<String, Object>> out = new ArrayList<>();
            // Rows come from the config, so a configured bot with no live manager still lists its
            // settings without state fields.
            for (WrapperConfig.BotEntry e : node ? wrapper.getConfig().getNodeBots() : wrapper.getConfig().getPythonBots()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", e.name);
                m.put("entryFile", e.entryFile);
                m.put("autoStart", e.autoStart);
                m.put("showInConsole", e.showInConsole);
                m.put("env", e.env);
                NodeProcessManager n = node ? wrapper.getNodeManager(e.name) : null;
                PythonProcessManager p = node ? null : wrapper.getPythonManager(e.name);
                if (n != null) {
                    // putAll replaces "name" with the manager's bot name and adds state, pid and
                    // uptime to the config fields.
                    m.putAll(process(n.getBotName(), n.getState().name(), n.getPid(), n.getUptimeString()));
                    m.put("restarts", n.getTotalRestarts());
                } else if (p != null) {
                    m.putAll(process(p.getBotName(), p.getState().name(), p.getPid(), p.getUptimeString()));
                    m.put("restarts", p.getTotalRestarts());
                }
                out.add(m);
            }
            return out;
        });
        routes.put("POST /api/bots/add", (b, q, ex) -> {
            WrapperConfig.BotEntry e = botEntry(b);
            // Both fields were trimmed in botEntry, so "   " counts as blank.
            if (e.name.isBlank() || e.entryFile.isBlank()) return new ApiError(400, "Name and entry file are required.");
            // The add methods return false for a name already taken, which is answered as 409.
            boolean added = isNode(str(b, "type")) ? wrapper.addNodeBot(e) : wrapper.addPythonBot(e);
            return added ? ok("Added " + e.name + ".") : new ApiError(409, "A bot named '" + e.name + "' already exists.");
        });
        routes.put("POST /api/bots/edit", (b, q, ex) -> {
            boolean node = isNode(str(b, "type"));
            WrapperConfig.BotEntry e = botEntry(b);
            String oldName = str(b, "oldName");
            if (e.name.isBlank() || e.entryFile.isBlank()) return new ApiError(400, "Name and entry file are required.");
            // The check is skipped when the new name differs from the old one only in case, so
            // renaming "bot" to "Bot" passes; any other name already held by a manager is refused.
            if (!e.name.equalsIgnoreCase(oldName) && (node ? wrapper.getNodeManager(e.name) : wrapper.getPythonManager(e.name)) != null) {
                return new ApiError(409, "A bot named '" + e.name + "' already exists.");
            }
            // A false result means no bot named oldName was found.
            boolean edited = node ? wrapper.editNodeBot(oldName, e) : wrapper.editPythonBot(oldName, e);
            return edited ? ok("Saved " + e.name + ".") : new ApiError(404, "Bot not found: " + oldName);
        });
        routes.put("POST /api/bots/remove", (b, q, ex) -> {
            String name = str(b, "name");
            boolean removed = isNode(str(b, "type")) ? wrapper.removeNodeBot(name) : wrapper.removePythonBot(name);
            return removed ? ok("Removed " + name + ".") : new ApiError(404, "Bot not found: " + name);
        });
        routes.put("POST /api/bots/action", (b, q, ex) -> {
            String name = str(b, "name"), action = str(b, "action");
            if (isNode(str(b, "type"))) {
                NodeProcessManager m = wrapper.getNodeManager(name);
                if (m == null) return new ApiError(404, "Bot not found: " + name);
                return switch (action) {
                    // start and stop are handed to the scheduler, so the answer returns before the
                    // process changes state; restart is called directly, and install waits for
                    // installDeps to report its outcome.
                    case "start" -> { wrapper.getScheduler().submit(m::start); yield ok("Starting " + name + "..."); }
                    case "stop" -> { wrapper.getScheduler().submit(m::stop); yield ok("Stopping " + name + "..."); }
                    case "restart" -> { m.restart(); yield ok("Restarting " + name + "..."); }
                    case "install" -> m.installDeps() ? ok("npm install completed.") : new ApiError(500, "npm install failed; see the bot's console.");
                    default -> new ApiError(400, "Unknown action: " + action);
                };
            }
            PythonProcessManager m = wrapper.getPythonManager(name);
            if (m == null) return new ApiError(404, "Bot not found: " + name);
            // The same actions for a Python bot, with pip in the messages.
            return switch (action) {
                case "start" -> { wrapper.getScheduler().submit(m::start); yield ok("Starting " + name + "..."); }
                case "stop" -> { wrapper.getScheduler().submit(m::stop); yield ok("Stopping " + name + "..."); }
                case "restart" -> { m.restart(); yield ok("Restarting " + name + "..."); }
                case "install" -> m.installDeps() ? ok("pip install completed.") : new ApiError(500, "pip install failed; see the bot's console.");
                default -> new ApiError(400, "Unknown action: " + action);
            };
        });
        routes.put("GET /api/bots/console", (b, q, ex) -> {
            // A missing name becomes "", which matches no manager and answers 404.
            String name = q.getOrDefault("name", "");
            NodeProcessManager n = isNode(q.get("type")) ? wrapper.getNodeManager(name) : null;
            // The type picks the manager map searched, so a Node.js bot's name with type "python"
            // is not found.
            PythonProcessManager p = isNode(q.get("type")) ? null : wrapper.getPythonManager(name);
            if (n == null && p == null) return new ApiError(404, "Bot not found: " + name);
            var log = n != null ? n.getLogManager() : p.getLogManager();
            // Only the most recent lines, as many as the dashboard log history setting allows.
            return Map.of("lines", log.getRecentLines(wrapper.getConfig().getDashboardLogHistory()));
        });
        // Writes one line to the bot's standard input; see sendToBot.
        routes.put("POST /api/bots/stdin", (b, q, ex) -> sendToBot(str(b, "type"), str(b, "name"), str(b, "line")));

        // macroType rejects a missing or unknown type with 400, unlike isNode, which accepts
        // anything but "python" as Node.js.
        routes.put("GET /api/macros", (b, q, ex) -> wrapper.getConfig().getMacros(macroType(q.get("type"))));
        routes.put("POST /api/macros/add", (b, q, ex) -> {
            // Both are trimmed, so fields holding only whitespace are refused.
            String name = str(b, "name").trim(), command = str(b, "command").trim();
            if (name.isEmpty() || command.isEmpty()) return new ApiError(400, "Macro name and command are required.");
            wrapper.getConfig().addMacro(macroType(str(b, "type")), new WrapperConfig.MacroEntry(name, command));
            return ok("Saved macro " + name + ".");
        });
        // removeMacro returns false when no macro of that type had the name.
        routes.put("POST /api/macros/remove", (b, q, ex) -> wrapper.getConfig().removeMacro(macroType(str(b, "type")), str(b, "name"))
                ? ok("Removed macro " + str(b, "name") + ".") : new ApiError(404, "Macro not found: " + str(b, "name")));
        routes.put("POST /api/macros/run", (b, q, ex) -> {
            String type = macroType(str(b, "type"));
            // The first macro of the type whose name matches exactly, case included, supplies the
            // command.
            String command = wrapper.getConfig().getMacros(type).stream()
                    .filter(m -> m.name().equals(str(b, "name"))).map(WrapperConfig.MacroEntry::command).findFirst().orElse(null);
            if (command == null) return new ApiError(404, "Macro not found: " + str(b, "name"));
            // For Minecraft macros the target is a server name and the command goes through
            // runCommand; for bots the target is a bot name and the command is written to its
            // stdin.
            return type.equals("minecraft") ? runCommand(str(b, "target"), command) : sendToBot(type, str(b, "target"), command);
        });
    }

    private static boolean isNode(String type) {
        return !"python".equals(type);
    }

    private static String macroType(String type) {
        if (type == null || !List.of("node", "python", "minecraft").contains(type)) {
            throw new IllegalArgumentException("Unknown macro type: " + type);
        }
        return type;
    }

    /**
     * A false result from sendStdin is answered as 409, with the bot reported as not running; an
     * unknown name is 404.
     */
    private Object sendToBot(String type, String name, String line) {
        boolean sent;
        if (isNode(type)) {
            NodeProcessManager m = wrapper.getNodeManager(name);
            if (m == null) return new ApiError(404, "Bot not found: " + name);
            sent = m.sendStdin(line);
        } else {
            PythonProcessManager m = wrapper.getPythonManager(name);
            if (m == null) return new ApiError(404, "Bot not found: " + name);
            sent = m.sendStdin(line);
        }
        return sent ? ok("Sent.") : new ApiError(409, "Bot '" + name + "' is not running.");
    }

    /**
     * A missing or non-object env gives an empty map, and each env value is read with getAsString;
     * name and entry file are trimmed, autoStart defaults to off and showInConsole to on.
     */
    private static WrapperConfig.BotEntry botEntry(JsonObject b) {
        Map<String, String> env = new LinkedHashMap<>();
        if (b.has("env") && b.get("env").isJsonObject()) {
            b.getAsJsonObject("env").entrySet().forEach(e -> env.put(e.getKey(), e.getValue().getAsString()));
        }
        return new WrapperConfig.BotEntry(str(b, "name").trim(), str(b, "entryFile").trim(),
                bool(b, "autoStart", false), env, bool(b, "showInConsole", true));
    }

    // ── Minecraft servers ────────────────────────────────────────────────────

    private void minecraftRoutes() {
        // Lists the live managers merged with their entries' settings; only whether an RCON
        // password is set goes out, never the password.
        routes.put("GET /api/mc", (b, q, ex) -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (MinecraftServerManager m : wrapper.getAllMinecraftManagers().values()) {
                WrapperConfig.MinecraftEntry e = m.getEntry();
                Map<String, Object> row = process(m.getName(), m.getState().name(), m.getPid(), m.getUptimeString());
                row.put("restarts", m.getTotalRestarts());
                // Sent as null until the manager reports a positive port.
                row.put("resolvedPort", m.getResolvedPort() > 0 ? m.getResolvedPort() : null);
                row.put("restartPending", m.isConfigRestartPending());
                row.put("jarFile", e.jarFile);
                row.put("workingDirectory", e.workingDirectory);
                row.put("port", e.port);
                row.put("jvmArgs", e.jvmArgs);
                row.put("autoStart", e.autoStart);
                row.put("restartOnCrash", e.restartOnCrash);
                row.put("stopTimeoutSeconds", e.stopTimeoutSeconds);
                row.put("paperVersion", e.paperVersion);
                row.put("showInConsole", e.showInConsole);
                row.put("javaVersion", e.javaVersion);
                row.put("rconEnabled", e.rconEnabled);
                row.put("rconPort", e.rconPort);
                row.put("rconPasswordSet", !e.rconPassword.isBlank());
                out.add(row);
            }
            return out;
        });
        routes.put("POST /api/mc/add", (b, q, ex) -> {
            // With no old entry, a blank RCON password stays blank on add.
            WrapperConfig.MinecraftEntry e = minecraftEntry(b, null);
            if (e.name.isBlank()) return new ApiError(400, "A name is required.");
            return wrapper.addMinecraftServer(e) ? ok("Added " + e.name + ".")
                    : new ApiError(409, "A server named '" + e.name + "' already exists.");
        });
        routes.put("POST /api/mc/edit", (b, q, ex) -> {
            String oldName = str(b, "oldName");
            MinecraftServerManager old = wrapper.getMinecraftManager(oldName);
            if (old == null) return new ApiError(404, "Server not found: " + oldName);
            // Passing the stored entry lets minecraftEntry keep its RCON password when the form
            // leaves the field blank.
            WrapperConfig.MinecraftEntry e = minecraftEntry(b, old.getEntry());
            if (e.name.isBlank()) return new ApiError(400, "A name is required.");
            // Same rename rule as for bots: a change of case only passes.
            if (!e.name.equalsIgnoreCase(oldName) && wrapper.getMinecraftManager(e.name) != null) {
                return new ApiError(409, "A server named '" + e.name + "' already exists.");
            }
            // Its result is not checked; oldName was already found above.
            wrapper.editMinecraftServer(oldName, e);
            return ok("Saved " + e.name + ".");
        });
        routes.put("POST /api/mc/remove", (b, q, ex) -> wrapper.removeMinecraftServer(str(b, "name"))
                ? ok("Removed " + str(b, "name") + ".") : new ApiError(404, "Server not found: " + str(b, "name")));
        routes.put("POST /api/mc/action", (b, q, ex) -> {
            MinecraftServerManager m = wrapper.getMinecraftManager(str(b, "name"));
            if (m == null) return new ApiError(404, "Server not found: " + str(b, "name"));
            // start, stop and kill are queued on the scheduler, while restart runs on the request
            // thread.
            switch (str(b, "action")) {
                case "start" -> wrapper.getScheduler().submit(m::start);
                case "stop" -> wrapper.getScheduler().submit(m::stop);
                case "kill" -> wrapper.getScheduler().submit(m::kill);
                case "restart" -> m.restart();
                // Returns from the lambda so the success message below is not reached.
                default -> { return new ApiError(400, "Unknown action: " + str(b, "action")); }
            }
            // Action "stop" on server "lobby" answers "stop sent to lobby.".
            return ok(str(b, "action") + " sent to " + m.getName() + ".");
        });
        routes.put("GET /api/mc/console", (b, q, ex) -> {
            // server() answers 404 for a missing or unknown name.
            MinecraftServerManager m = server(q.get("name"));
            return Map.of("lines", m.getLogManager().getRecentLines(wrapper.getConfig().getDashboardLogHistory()));
        });
        routes.put("POST /api/mc/command", (b, q, ex) -> runCommand(str(b, "name"), str(b, "command")));
    }

    /**
     * The server is checked before the command, so an unknown server with an empty command answers
     * 404, not 400; a successful CommandResult is itself the JSON answer, and a failed one is
     * reported as the server not running.
     */
    private Object runCommand(String name, String command) {
        MinecraftServerManager m = wrapper.getMinecraftManager(name);
        if (m == null) return new ApiError(404, "Server not found: " + name);
        if (command.isBlank()) return new ApiError(400, "Type a command.");
        MinecraftServerManager.CommandResult r = m.executeCommand(command);
        return r.success() ? r : new ApiError(409, "Server '" + m.getName() + "' is not running.");
    }

    /** The named server, or an exception that answers 404. */
    private MinecraftServerManager server(String name) {
        MinecraftServerManager m = name == null ? null : wrapper.getMinecraftManager(name);
        if (m == null) throw new NotFound("Server not found: " + name);
        return m;
    }

    /** Answers 404 with its message. */
    static final class NotFound extends RuntimeException {
        NotFound(String message) { super(message); }
    }

    /** An entry from the form; a blank RCON password on edit keeps the stored one, so the form never shows it. */
    private static WrapperConfig.MinecraftEntry minecraftEntry(JsonObject b, WrapperConfig.MinecraftEntry old) {
        String password = str(b, "rconPassword");
        // Only on edit, where old is non-null; on add a blank password stays blank.
        if (password.isBlank() && old != null) password = old.rconPassword;
        int stopTimeout;
        try {
            // Blank means 30, and anything below 5 is raised to 5: "" gives 30, "3" gives 5, "90"
            // gives 90, and "abc" throws.
            stopTimeout = Math.max(5, Integer.parseInt(str(b, "stopTimeoutSeconds").isBlank() ? "30" : str(b, "stopTimeoutSeconds").trim()));
        } catch (NumberFormatException e) {
            // Rethrown as IllegalArgumentException so handleApi answers 400 with this message.
            throw new IllegalArgumentException("Stop timeout must be a number.");
        }
        // A blank jar file defaults to server.jar; port, JVM arguments and RCON port stay trimmed
        // strings, restartOnCrash defaults to on and rconEnabled to off.
        return new WrapperConfig.MinecraftEntry(str(b, "name").trim(),
                str(b, "jarFile").isBlank() ? "server.jar" : str(b, "jarFile").trim(),
                str(b, "workingDirectory").trim(), str(b, "port").trim(), str(b, "jvmArgs").trim(),
                bool(b, "autoStart", false), bool(b, "restartOnCrash", true), stopTimeout,
                str(b, "paperVersion").trim(), bool(b, "showInConsole", true), str(b, "javaVersion").trim(),
                bool(b, "rconEnabled", false), str(b, "rconPort").trim(), password);
    }

    // ── a Minecraft server's players, server.properties, config files and plugins ──

    private void minecraftToolRoutes() {
        routes.put("GET /api/mc/players", (b, q, ex) -> {
            // server() throws NotFound first, so an unknown name answers 404 before any list is
            // read.
            PlayerManager pm = server(q.get("name")).getPlayerManager();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("online", pm.listOnline());
            out.put("whitelist", pm.readWhitelist());
            out.put("ops", pm.readOps());
            out.put("banned", pm.readBanned());
            return out;
        });
        routes.put("POST /api/mc/players/action", (b, q, ex) -> {
            PlayerManager pm = server(str(b, "name")).getPlayerManager();
            String player = str(b, "player").trim(), reason = str(b, "reason");
            // Only 1 to 16 letters, digits or underscores pass: "Steve_01" is accepted, while "Ste
            // ve" or a 17-character name is refused before PlayerManager is called.
            if (player.isEmpty() || !player.matches("[A-Za-z0-9_]{1,16}")) return new ApiError(400, "Enter a player name.");
            // Each PlayerManager result is returned as the answer.
            return switch (str(b, "action")) {
                case "kick" -> pm.kick(player, reason);
                case "ban" -> pm.ban(player, reason);
                case "pardon" -> pm.pardon(player);
                case "op" -> pm.op(player);
                case "deop" -> pm.deop(player);
                case "whitelist-add" -> pm.whitelistAdd(player);
                case "whitelist-remove" -> pm.whitelistRemove(player);
                default -> new ApiError(400, "Unknown action: " + str(b, "action"));
            };
        });
        routes.put("GET /api/mc/properties", (b, q, ex) -> server(q.get("name")).getServerPropertiesManager().read());
        routes.put("POST /api/mc/properties", (b, q, ex) -> {
            Map<String, String> values = new LinkedHashMap<>();
            // Each value is read as a string; without a "values" key an empty map is saved.
            if (b.has("values")) b.getAsJsonObject("values").entrySet().forEach(e -> values.put(e.getKey(), e.getValue().getAsString()));
            return server(str(b, "name")).getServerPropertiesManager().save(values);
        });
        routes.put("GET /api/mc/configs", (b, q, ex) -> server(q.get("name")).getConfigFileManager().list());
        // A missing path is passed on as "".
        routes.put("GET /api/mc/config", (b, q, ex) -> server(q.get("name")).getConfigFileManager().read(q.getOrDefault("path", "")));
        routes.put("POST /api/mc/config", (b, q, ex) ->
                server(str(b, "name")).getConfigFileManager().save(str(b, "path"), str(b, "content")));

        routes.put("GET /api/mc/plugins", (b, q, ex) -> server(q.get("name")).getPluginManager().listInstalled());
        // A missing search term, project or jar is passed on as "".
        routes.put("GET /api/mc/plugins/search", (b, q, ex) -> server(q.get("name")).getPluginManager().search(q.getOrDefault("q", "")));
        routes.put("GET /api/mc/plugins/versions", (b, q, ex) -> server(q.get("name")).getPluginManager().listVersions(q.getOrDefault("project", "")));
        routes.put("GET /api/mc/plugins/check", (b, q, ex) -> server(q.get("name")).getPluginManager().checkUpdate(q.getOrDefault("jar", "")));
        routes.put("POST /api/mc/plugins/install", (b, q, ex) -> server(str(b, "name")).getPluginManager()
                .install(str(b, "projectId"), str(b, "slug"), str(b, "versionId"), str(b, "iconUrl")));
        routes.put("POST /api/mc/plugins/update", (b, q, ex) -> server(str(b, "name")).getPluginManager()
                .update(str(b, "jar"), str(b, "versionId")));
        routes.put("POST /api/mc/plugins/remove", (b, q, ex) -> server(str(b, "name")).getPluginManager().remove(str(b, "jar")));
    }

    // ── a Minecraft server's file manager ────────────────────────────────────

    private void fileRoutes() {
        // POST file routes name the server in the JSON body through files(); the GET routes and
        // the upload take it from the query.
        routes.put("GET /api/mc/files", (b, q, ex) -> server(q.get("name")).getFileManager().list(q.getOrDefault("path", "")));
        routes.put("POST /api/mc/files/mkdir", (b, q, ex) -> files(b).mkdir(str(b, "path"), str(b, "folder")));
        routes.put("POST /api/mc/files/delete", (b, q, ex) -> files(b).delete(strings(b, "paths")));
        routes.put("POST /api/mc/files/rename", (b, q, ex) -> files(b).rename(str(b, "path"), str(b, "newName")));
        routes.put("POST /api/mc/files/move", (b, q, ex) -> files(b).move(strings(b, "paths"), str(b, "dest")));
        routes.put("POST /api/mc/files/copy", (b, q, ex) -> files(b).copy(str(b, "path"), str(b, "dest")));
        routes.put("POST /api/mc/files/archive", (b, q, ex) -> files(b).archive(strings(b, "paths"), str(b, "archiveName")));
        routes.put("POST /api/mc/files/unarchive", (b, q, ex) -> files(b).unarchive(str(b, "path")));
        routes.put("POST /api/mc/files/fetch", (b, q, ex) -> files(b).uploadFromUrl(str(b, "path"), str(b, "url")));
        // The file is the request body itself, streamed to disk.
        routes.put("POST /api/mc/files/upload", (b, q, ex) ->
                server(q.get("name")).getFileManager().uploadStream(q.getOrDefault("path", ""), ex.getRequestBody()));
        // Sends the file itself instead of JSON, then returns Streamed so handleApi sends nothing
        // more.
        routes.put("GET /api/mc/files/download", (b, q, ex) -> {
            List<String> paths = new ArrayList<>();
            // The paths parameter holds a JSON array, such as paths=["logs/latest.log"]; when it
            // is missing, "[]" gives an empty list.
            JsonParser.parseString(q.getOrDefault("paths", "[]")).getAsJsonArray().forEach(p -> paths.add(p.getAsString()));
            FileManager.DownloadResult d = server(q.get("name")).getFileManager().prepareDownload(paths);
            // A failed preparation answers 400 with its message.
            if (!d.success()) return new ApiError(400, d.message());
            // cleanupAfter marks a temporary zip, named after the single path ("world" becomes
            // "world.zip") or "download.zip" for several; otherwise the prepared file keeps its
            // own name.
            String fileName = !d.cleanupAfter() ? d.file().getName()
                    : paths.size() == 1 ? new File(paths.get(0)).getName() + ".zip" : "download.zip";
            try {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // Double quotes are removed so the name cannot close the quoted filename parameter
                // early.
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
                // The file's length is sent as Content-Length before the body is copied.
                ex.sendResponseHeaders(200, d.file().length());
                try (OutputStream os = ex.getResponseBody()) {
                    Files.copy(d.file().toPath(), os);
                }
            } finally {
                // Runs even when sending fails, so the temporary zip does not stay on disk.
                if (d.cleanupAfter()) Files.deleteIfExists(d.file().toPath());
            }
            return Streamed.INSTANCE;
        });
    }

    /**
     * The file manager of the server named in the body, or a NotFound that answers 404.
     */
    private FileManager files(JsonObject b) {
        return server(str(b, "name")).getFileManager();
    }

    /**
     * A missing or non-array key gives an empty list; each element is read with getAsString.
     */
    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) o.getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
        return out;
    }

    // ── tunnels, their binaries and the playit.gg account ────────────────────

    private volatile PlayitClaimSession claimSession;

    private void tunnelRoutes() {
        routes.put("GET /api/tunnels", (b, q, ex) -> {
            List<Map<String, Object>> out = new ArrayList<>();
            Map<String, WrapperConfig.TunnelEntry> entries = new HashMap<>();
            // Entries are keyed by lower-case name so each live tunnel finds its config entry
            // whatever the case.
            for (WrapperConfig.TunnelEntry e : wrapper.getConfig().getTunnelEntries()) entries.put(e.name.toLowerCase(Locale.ROOT), e);
            for (TunnelInstance t : wrapper.getTunnelManager().getAllTunnels()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", t.getName());
                m.put("provider", t.getProviderName());
                m.put("port", t.getPort());
                m.put("state", t.getState().name());
                m.put("publicUrl", t.getPublicUrl());
                m.put("uptime", t.getUptimeString());
                m.put("restarts", t.getTotalRestarts());
                m.put("autoStart", t.isAutoStart());
                m.put("showInConsole", t.getLogManager().isShowInConsole());
                WrapperConfig.TunnelEntry e = entries.get(t.getName().toLowerCase(Locale.ROOT));
                if (e != null) {   // secrets (authtoken, token) are never sent back
                    m.put("protocol", e.protocol);
                    m.put("region", e.region);
                    m.put("hostname", e.hostname);
                    m.put("playitType", e.playitType);
                }
                out.add(m);
            }
            return out;
        });
        routes.put("POST /api/tunnels/add", (b, q, ex) -> {
            // tunnelEntry throws for a blank name, a bad port or an unknown provider, which is
            // answered as 400.
            WrapperConfig.TunnelEntry e = tunnelEntry(b);
            return wrapper.getTunnelManager().addTunnel(e) ? ok("Added " + e.name + ".")
                    : new ApiError(409, "A tunnel named '" + e.name + "' already exists.");
        });
        routes.put("POST /api/tunnels/edit", (b, q, ex) -> {
            WrapperConfig.TunnelEntry e = tunnelEntry(b);
            String oldName = str(b, "oldName");
            // Same rule as for bots and servers: a change of case only passes.
            if (!e.name.equalsIgnoreCase(oldName) && wrapper.getTunnelManager().getTunnel(e.name) != null) {
                return new ApiError(409, "A tunnel named '" + e.name + "' already exists.");
            }
            return wrapper.getTunnelManager().editTunnel(oldName, e) ? ok("Saved " + e.name + ".")
                    : new ApiError(404, "Tunnel not found: " + oldName);
        });
        routes.put("POST /api/tunnels/delete", (b, q, ex) -> wrapper.getTunnelManager().deleteTunnel(str(b, "name"))
                ? ok("Deleted " + str(b, "name") + ".") : new ApiError(404, "Tunnel not found: " + str(b, "name")));
        routes.put("POST /api/tunnels/action", (b, q, ex) -> {
            TunnelManager tm = wrapper.getTunnelManager();
            String name = str(b, "name");
            // found is false when the named tunnel was not found or could not start, answered 404;
            // the two -all actions always report true.
            boolean found = switch (str(b, "action")) {
                case "start" -> tm.startTunnel(name);
                case "stop" -> tm.stopTunnel(name);
                case "restart" -> tm.restartTunnel(name);
                // start-all is queued on the scheduler, while restart-all runs on the request
                // thread.
                case "start-all" -> { wrapper.getScheduler().submit(tm::startAll); yield true; }
                case "restart-all" -> { tm.restartAll(); yield true; }
                // An unknown action is thrown as IllegalArgumentException and answered 400.
                default -> throw new IllegalArgumentException("Unknown action: " + str(b, "action"));
            };
            return found ? ok(str(b, "action") + " sent.") : new ApiError(404, "Tunnel not found (or its binary is unavailable): " + name);
        });
        routes.put("GET /api/tunnels/binaries", (b, q, ex) -> {
            TunnelManager tm = wrapper.getTunnelManager();
            // One flag per tunnel binary, plus whether the playit downloader reports macOS.
            return Map.of("ngrok", tm.isNgrokInstalled(), "cloudflared", tm.isCloudflaredInstalled(),
                    "playit", tm.isPlayitInstalled(), "macOS", tm.getPlayitDownloader().isMacOS());
        });
        routes.put("POST /api/tunnels/download", (b, q, ex) -> {
            TunnelManager tm = wrapper.getTunnelManager();
            String binary = str(b, "binary");
            // The download runs on the request thread and answers 502 when it returns false.
            boolean done = switch (binary) {
                case "ngrok" -> tm.downloadNgrok();
                case "cloudflared" -> tm.downloadCloudflared();
                case "playit" -> tm.downloadPlayit();
                default -> throw new IllegalArgumentException("Unknown binary: " + binary);
            };
            return done ? ok(binary + " is installed.") : new ApiError(502, "Could not download " + binary + "; see the console.");
        });

        routes.put("GET /api/playit", (b, q, ex) -> {
            Map<String, Object> out = new LinkedHashMap<>();
            // Linked means a non-blank playit secret key is stored in the config.
            out.put("linked", !wrapper.getConfig().getPlayitSecretKey().isBlank());
            PlayitClaimSession s = claimSession;
            // claim is null before any claim was started and after an unlink.
            out.put("claim", s == null ? null : Map.of("url", s.getUrl(), "status", s.getStatus().name(), "message", s.getMessage()));
            return out;
        });
        routes.put("POST /api/playit/claim", (b, q, ex) -> {
            // Already an active or pending claim — show it instead of starting another, as the console does
            PlayitClaimSession s = claimSession;
            // A session in one of the three waiting states counts as active unless it is stale;
            // any other status, or a stale session, is replaced by a new one.
            boolean alreadyActive = s != null && switch (s.getStatus()) {
                case PENDING, WAITING_FOR_VISIT, WAITING_FOR_APPROVAL -> !s.isStale();
                default -> false;
            };
            if (!alreadyActive) {
                s = new PlayitClaimSession(wrapper);
                // Stored before start(), so a GET /api/playit from another thread already sees the
                // new session while it starts.
                claimSession = s;
                s.start();
            }
            // Answers with the new session's state right after start, or the existing session's
            // current state.
            return Map.of("url", s.getUrl(), "status", s.getStatus().name(), "message", s.getMessage());
        });
        routes.put("POST /api/playit/unlink", (b, q, ex) -> {
            wrapper.getTunnelManager().unlinkPlayit();
            // Drops any claim in progress so GET /api/playit shows none.
            claimSession = null;
            wrapper.log("[playit] Account unlinked.");
            return ok("Account unlinked.");
        });
    }

    private static WrapperConfig.TunnelEntry tunnelEntry(JsonObject b) {
        String name = str(b, "name").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("A name is required.");
        int port;
        try {
            // "25565" parses, while "" or "abc" answers 400.
            port = Integer.parseInt(str(b, "port").trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Port must be a number.");
        }
        // Compared in lower case, so "Ngrok" is accepted and stored as "ngrok".
        String provider = str(b, "provider").toLowerCase(Locale.ROOT);
        if (!List.of("cloudflared", "ngrok", "playit").contains(provider)) {
            throw new IllegalArgumentException("Provider must be cloudflared, ngrok or playit.");
        }
        // Protocol defaults to "http"; authtoken, region, token, hostname and playitType are taken
        // as entered, trimmed, and autoStart defaults to off.
        return new WrapperConfig.TunnelEntry(name, port, provider,
                str(b, "protocol").isBlank() ? "http" : str(b, "protocol").trim(), str(b, "authtoken").trim(),
                str(b, "region").trim(), str(b, "token").trim(), str(b, "hostname").trim(), bool(b, "autoStart", false),
                str(b, "playitType").trim(), "", bool(b, "showInConsole", true));
    }

    // ── settings: 2FA, the Discord bot and its permissions ───────────────────

    /** A 2FA secret shown to a session, stored only once a current code for it is entered. */
    private final Map<String, String> pendingTotp = new ConcurrentHashMap<>();

    private void settingsRoutes() {
        routes.put("GET /api/settings", (b, q, ex) -> {
            WrapperConfig config = wrapper.getConfig();
            DiscordBotPlugin bot = wrapper.getDiscordBot();
            boolean connected = bot != null && bot.isConnected();
            Map<String, Object> discord = new LinkedHashMap<>();
            discord.put("enabled", config.isDiscordBotEnabled());
            discord.put("guildId", config.getDiscordBotGuildId());
            // Only whether a token is set is sent, never the token.
            discord.put("tokenSet", !config.getDiscordBotToken().isBlank());
            discord.put("pluginInstalled", PluginLoader.isDiscordPluginAvailable(new File(wrapper.getDataDir(), "pterowrapper-plugins")));
            discord.put("connected", connected);
            discord.put("botTag", bot != null ? bot.getBotTag() : null);
            discord.put("guildName", bot != null ? bot.getGuildName() : null);
            discord.put("lastError", bot != null ? bot.getLastError() : null);
            Map<String, List<String>> permissions = new LinkedHashMap<>();
            Map<String, Object> users = new LinkedHashMap<>();
            // One permission list per action in DiscordActions.ALL.
            for (String action : DiscordActions.ALL) {
                List<String> entries = config.getDiscordPermissions(action);
                permissions.put(action, entries);
                for (String entry : entries) {
                    // "user:" entries are resolved through the bot only while it is connected,
                    // once per id even when one user appears under several actions; substring(5)
                    // drops the "user:" prefix.
                    if (connected && entry.startsWith("user:") && !users.containsKey(entry.substring(5))) {
                        users.put(entry.substring(5), bot.resolveUser(entry.substring(5)));
                    }
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("totpEnabled", config.isTotpEnabled());
            out.put("discord", discord);
            out.put("actions", DiscordActions.ALL);
            out.put("permissions", permissions);
            // Roles need a connected bot; otherwise an empty list is sent.
            out.put("roles", connected ? bot.listRoles() : List.of());
            out.put("users", users);
            return out;
        });
        routes.put("POST /api/totp/setup", (b, q, ex) -> {
            // 20 random bytes are 160 bits, which encode to exactly 32 base32 characters, with no
            // partial group and no padding.
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            String secret = base32Encode(bytes);
            // Kept under this session's token until enable succeeds; a second setup in the same
            // session replaces the first secret.
            pendingTotp.put(sessionToken(ex), secret);
            // An otpauth key URI for authenticator apps; its parameters match what totp computes:
            // SHA1, 6 digits, 30-second period.
            String uri = "otpauth://totp/PteroWrapper:dashboard?secret=" + secret + "&issuer=PteroWrapper&algorithm=SHA1&digits=6&period=30";
            return Map.of("secret", secret, "uri", uri);
        });
        routes.put("POST /api/totp/enable", (b, q, ex) -> {
            // Only the secret shown to this same session is used, so a setup started in one
            // browser cannot be finished from another.
            String secret = pendingTotp.get(sessionToken(ex));
            if (secret == null) return new ApiError(400, "Start the 2FA setup first.");
            // The code must match the pending secret before 2FA is switched on, so a wrong entry
            // leaves the stored settings unchanged.
            if (!verifyTotp(secret, str(b, "code"))) return new ApiError(400, "Wrong code; 2FA is still off.");
            // Stored and enabled only now; from here on login also needs a code.
            wrapper.getConfig().setTotp(secret, true);
            pendingTotp.remove(sessionToken(ex));
            return ok("2FA is on.");
        });
        routes.put("POST /api/totp/disable", (b, q, ex) -> {
            // Needs a current code for the stored secret; a valid session alone is not enough.
            if (!verifyTotp(wrapper.getConfig().getTotpSecret(), str(b, "code"))) return new ApiError(400, "Wrong code; 2FA is still on.");
            // Clears the secret and turns 2FA off in one call.
            wrapper.getConfig().setTotp("", false);
            return ok("2FA is off.");
        });
        routes.put("POST /api/discord", (b, q, ex) -> {
            // Saves enabled flag, trimmed token and guild ID; a missing enabled field means off.
            wrapper.getConfig().setDiscordBotConfig(bool(b, "enabled", false), str(b, "token").trim(), str(b, "guildId").trim());
            // Reloads the bot so the new settings apply; the answer does not wait to report
            // whether it connects.
            wrapper.reloadDiscordBot();
            return ok("Saved. The Discord bot is reloading.");
        });
        routes.put("POST /api/discord/permissions", (b, q, ex) -> {
            String action = str(b, "action");
            if (!DiscordActions.isKnownAction(action)) return new ApiError(400, "Unknown action: " + action);
            List<String> entries = strings(b, "entries");
            for (String e : entries) {
                // Accepts "everyone", or "role:" or "user:" followed only by digits: "role:123"
                // passes, "role:abc" and "Everyone" fail, and the first bad entry rejects the
                // whole list so nothing is saved.
                if (!e.equals("everyone") && !e.matches("(role|user):\\d+")) {
                    return new ApiError(400, "An entry is everyone, role:<id> or user:<id>, not '" + e + "'.");
                }
            }
            // Replaces the action's whole list; an empty list is saved as well.
            wrapper.getConfig().setDiscordPermissions(action, entries);
            return ok("Saved " + action + ".");
        });
    }

    /**
     * RFC 4648 base32: bits are taken from a running buffer five at a time, and no '=' padding is
     * added.
     */
    private static String base32Encode(byte[] data) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            // Only the lowest bits-many bits of buffer are still unread; older bits shifted past
            // the int's top do not matter because every read masks with 31.
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                // Takes the top five of the unread bits as an alphabet index.
                sb.append(alphabet.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        // Leftover bits are padded with zeros on the right: the byte 0xFF gives 11111, then 111
        // padded to 11100, indexes 31 and 28, so "74".
        if (bits > 0) sb.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }

    // ── TOTP (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits) ───────────────

    /** True when {@code code} is the secret's code for this 30-second step or one step either side. */
    static boolean verifyTotp(String base32Secret, String code) {
        // A missing secret, or a code that is not exactly six digits after trimming, fails before
        // any HMAC is computed; " 123456 " is accepted as 123456.
        if (base32Secret == null || base32Secret.isBlank() || code == null || !code.trim().matches("\\d{6}")) return false;
        byte[] key = base32Decode(base32Secret);
        // The 30-second step number: 95 seconds after the epoch gives 95 / 30 = step 3.
        long step = System.currentTimeMillis() / 1000L / 30L;
        // In that example steps 2, 3 and 4 are tried, so a code from the previous or next 30
        // seconds also passes.
        for (long s = step - 1; s <= step + 1; s++) {
            if (totp(key, s).equals(code.trim())) return true;
        }
        return false;
    }

    /**
     * HMAC-SHA1 of the step as an 8-byte big-endian counter, followed by the RFC 4226 dynamic
     * truncation.
     */
    private static String totp(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // The low four bits of the last byte pick an offset from 0 to 15; a SHA-1 result has
            // 20 bytes, so offset + 3 is at most 18 and stays inside it.
            int offset = h[h.length - 1] & 0x0f;
            // The four bytes from the offset form one number, with the top bit cleared by 0x7f so
            // it is never negative.
            int binary = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16)
                    | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
            // The last six decimal digits, zero-padded: 1234 becomes "001234".
            return String.format("%06d", binary % 1_000_000);
        } catch (Exception e) {
            // An unchecked wrap; handleApi answers an IllegalStateException as 400.
            throw new IllegalStateException(e);
        }
    }

    /**
     * '=' and spaces are dropped and letters upper-cased, so lower-case secrets decode too; any
     * other character outside the alphabet is skipped.
     */
    private static byte[] base32Decode(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        String clean = s.replace("=", "").replace(" ", "").toUpperCase(Locale.ROOT);
        // Five bits per character: 32 characters give at most 20 bytes, and skipped characters
        // only leave room unused.
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : clean.toCharArray()) {
            int v = alphabet.indexOf(c);
            if (v < 0) continue;
            buffer = (buffer << 5) | v;
            bits += 5;
            // A byte is written whenever eight bits are ready: "74" gives 10 bits, writes 11111111
            // as 0xFF and drops the two padding bits.
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        // Copies out only the bytes actually written.
        byte[] result = new byte[out.position()];
        out.flip();
        out.get(result);
        return result;
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        // The whole body is read into memory and decoded as UTF-8.
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // An empty body gives an empty object, so every field then reads as "" through str.
        if (text.isBlank()) return new JsonObject();
        JsonElement el = JsonParser.parseString(text);
        // JSON that is not an object, such as an array, is treated as an empty object too.
        return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    /**
     * "name=lobby&path=plugins%2Fa.yml&x" gives name=lobby, path=plugins/a.yml and x="";
     * URLDecoder also turns + into a space, and a repeated key keeps its last value.
     */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isBlank()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(k, v);
        }
        return out;
    }

    private static boolean bool(JsonObject o, String key, boolean def) {
        // A missing key or a JSON null gives def.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : def;
    }

    /**
     * The shared success body, {"success": true, "message": ...}.
     */
    private static Map<String, Object> ok(String message) {
        return Map.of("success", true, "message", message);
    }

    /**
     * A missing key or a JSON null gives "", so callers can trim and call isBlank without null
     * checks.
     */
    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // A length of -1 tells the JDK server there is no body at all; otherwise the exact length
        // is announced before the bytes are written.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        }
    }

    /**
     * Two lower-case hex digits per byte with the sign ignored, so byte -1 becomes "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
