package dev.spider.pterowrapper.playit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.spider.pterowrapper.PteroWrapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** playit.gg's agent API on this machine, with the claim answers and tunnel creation under the test's control. */
public final class FakePlayit implements AutoCloseable {

    /**
     * Claim exchange hands out this key, and the agent and tunnel paths require it as "agent-key
     * sk-test" in the Authorization header.
     */
    public static final String SECRET = "sk-test";

    /**
     * The claim status returned from the third poll of a code onward.
     */
    public volatile String claimOutcome = "UserAccepted";
    /**
     * While this is non-null, tunnel creation fails with this text as its data.
     */
    public volatile String createError = null;
    /**
     * Keyed by tunnel id. Run data lists these values, create adds to the map and delete removes
     * from it.
     */
    public final Map<String, JsonObject> tunnels = new ConcurrentHashMap<>();
    public final List<String> deleted = new CopyOnWriteArrayList<>();
    /**
     * Counts setup polls for each claim code, so that each code moves through the stages on its
     * own.
     */
    private final Map<String, AtomicInteger> claimPolls = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer server;

    public FakePlayit() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the wrapper's playit agent (and so its claim sessions) at this server. */
    public void attach(PteroWrapper wrapper) throws Exception {
        // Sets the private api field by reflection, which also redirects the claim sessions that
        // go through this agent.
        Field api = PlayitAgent.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(wrapper.getTunnelManager().getPlayitAgent(),
                new PlayitApiClient("http://127.0.0.1:" + server.getAddress().getPort()));
    }

    private void handle(HttpExchange ex) throws IOException {
        // Every request must carry a JSON object body, because it is parsed before the path is
        // checked.
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String path = ex.getRequestURI().getPath();
        boolean authed = ("agent-key " + SECRET).equals(ex.getRequestHeaders().getFirst("Authorization"));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        switch (path) {
            case "/claim/setup" -> {
                int n = claimPolls.computeIfAbsent(body.get("code").getAsString(), c -> new AtomicInteger()).incrementAndGet();
                // For one code, the first poll returns WaitingForUserVisit, the second
                // WaitingForUser, and the third and later ones claimOutcome.
                answer.addProperty("data", n == 1 ? "WaitingForUserVisit" : n == 2 ? "WaitingForUser" : claimOutcome);
            }
            case "/claim/exchange" -> {
                JsonObject data = new JsonObject();
                data.addProperty("secret_key", SECRET);
                answer.add("data", data);
            }
            case "/agents/rundata" -> {
                JsonObject data = new JsonObject();
                data.addProperty("agent_id", "agent-1");
                JsonArray list = new JsonArray();
                tunnels.values().forEach(list::add);
                data.add("tunnels", list);
                answer.add("data", data);
            }
            case "/tunnels/create" -> {
                if (createError != null) {
                    answer.addProperty("status", "fail");
                    answer.addProperty("data", createError);
                    // break leaves the switch early, so a failed create adds no tunnel.
                    break;
                }
                String id = "tun-" + ids.incrementAndGet();
                JsonObject t = new JsonObject();
                t.addProperty("id", id);
                t.addProperty("name", body.get("name").getAsString());
                t.addProperty("assigned_domain", body.get("name").getAsString() + ".at.ply.gg");
                JsonObject port = new JsonObject();
                // The counter is read after the increment, so the first tunnel, tun-1, gets ports
                // from 40001 to 40002. The tests then expect mcp.at.ply.gg:40001.
                port.addProperty("from", 40000 + ids.get());
                port.addProperty("to", 40001 + ids.get());
                t.add("port", port);
                tunnels.put(id, t);
                JsonObject data = new JsonObject();
                data.addProperty("id", id);
                answer.add("data", data);
            }
            case "/tunnels/delete" -> {
                String id = body.get("tunnel_id").getAsString();
                tunnels.remove(id);
                deleted.add(id);
            }
            default -> answer.addProperty("status", "error");
        }
        // This check runs after the switch, replacing the answer for agent and tunnel paths. Claim
        // paths need no key.
        if (!authed && (path.startsWith("/agents") || path.startsWith("/tunnels"))) {
            answer = new JsonObject();
            answer.addProperty("status", "error");
            answer.addProperty("data", "AuthError");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        // Every reply uses HTTP 200, so success or failure shows only in the JSON status field.
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
