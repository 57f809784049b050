/*
 * Covers the playit.gg calls the wrapper makes: creating and deleting tunnels, reading the agent's
 * run data, and the two steps of the claim flow. Each call builds a JSON body and hands it to
 * post. post attaches the agent key only when a secret is passed, unwraps the answer envelope and
 * returns its data element. agentRunData turns each tunnel into a RemoteTunnel whose address
 * combines the chosen domain and the public port.
 */
package dev.spider.pterowrapper.playit;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of playit.gg's agent API: POST requests with JSON bodies, the agent's secret key in an
 * {@code Authorization: agent-key <secret>} header, answers as {"status":"success","data":…};
 * any other status becomes an IOException carrying the error.
 */
public class PlayitApiClient {

    private static final String API_BASE = "https://api.playit.gg";

    /** One tunnel of the agent; address() is what players connect to. */
    public record RemoteTunnel(String id, String name, String assignedDomain, String address, boolean disabled) {}

    /** The agent's run data: its id and its tunnels. */
    public record AgentRunData(String agentId, List<RemoteTunnel> tunnels) {}

    /**
     * The base for every path, fixed per client instance.
     */
    private final String apiBase;
    /**
     * No redirect policy is set, so HttpClient's default of not following redirects applies.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public PlayitApiClient() {
        this(API_BASE);
    }

    /** Points the client at another API base; the program itself always uses playit.gg's. */
    PlayitApiClient(String apiBase) {
        this.apiBase = apiBase;
    }

    /**
     * Creates a tunnel for the agent, forwarding to 127.0.0.1:port, and returns its id.
     * tunnelType is null for a plain tunnel, else "minecraft-java" or "minecraft-bedrock".
     */
    public String createTunnel(String secret, String agentId, String name, String tunnelType,
                               String portType, int port) throws IOException, InterruptedException {
        // The origin routes the tunnel's traffic through this agent to the given port on the
        // loopback address.
        JsonObject originData = new JsonObject();
        originData.addProperty("agent_id", agentId);
        originData.addProperty("local_ip", "127.0.0.1");
        originData.addProperty("local_port", port);
        JsonObject origin = new JsonObject();
        origin.addProperty("type", "agent");
        origin.add("data", originData);

        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        // A plain tunnel is marked by an explicit JSON null rather than by omitting the key.
        body.add("tunnel_type", tunnelType == null ? JsonNull.INSTANCE : new JsonPrimitive(tunnelType));
        body.addProperty("port_type", portType);
        // Each tunnel asks for a single port.
        body.addProperty("port_count", 1);
        body.add("origin", origin);
        body.addProperty("enabled", true);
        // The data element is read as an object holding the new tunnel's id.
        return post("/tunnels/create", secret, body).getAsJsonObject().get("id").getAsString();
    }

    public void deleteTunnel(String secret, String tunnelId) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("tunnel_id", tunnelId);
        // The returned data is ignored. A failure status surfaces as the IOException thrown by
        // post.
        post("/tunnels/delete", secret, body);
    }

    public AgentRunData agentRunData(String secret) throws IOException, InterruptedException {
        // The body is an empty object, so the secret key in the header alone picks the agent.
        JsonObject data = post("/agents/rundata", secret, new JsonObject()).getAsJsonObject();
        List<RemoteTunnel> tunnels = new ArrayList<>();
        if (data.has("tunnels")) {
            for (JsonElement el : data.getAsJsonArray("tunnels")) {
                JsonObject t = el.getAsJsonObject();
                String assigned = str(t, "assigned_domain");
                String custom = str(t, "custom_domain");
                // A custom domain wins over the assigned one. address stays empty when both are
                // blank.
                String address = custom.isBlank() ? assigned : custom;
                // The port is appended only when there is a domain and port is an object. For
                // example, domain D with port {"from":25565} gives D:25565.
                if (!address.isBlank() && t.has("port") && t.get("port").isJsonObject()) {
                    address += ":" + t.getAsJsonObject("port").get("from").getAsInt();
                }
                JsonElement disabled = t.get("disabled");
                // Counts as disabled for a true boolean or any non-primitive value such as an
                // object. A missing field, null or false means enabled.
                boolean isDisabled = disabled != null && !disabled.isJsonNull()
                        && (!disabled.isJsonPrimitive() || disabled.getAsBoolean());
                // The assigned domain is kept separately from the address that may use a custom
                // domain.
                tunnels.add(new RemoteTunnel(str(t, "id"), str(t, "name"), assigned, address, isDisabled));
            }
        }
        return new AgentRunData(str(data, "agent_id"), tunnels);
    }

    /** One step of the claim flow: WaitingForUserVisit, WaitingForUser, UserAccepted or UserRejected. */
    public String claimSetup(String code, String version) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("agent_type", "self-managed");
        body.addProperty("version", version);
        // Here data is a bare string holding the claim state, not an object.
        return post("/claim/setup", null, body).getAsString();
    }

    /** Exchanges an accepted claim code for the agent's secret key. */
    public String claimExchange(String code) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        // Sent without a key, like claimSetup. data must be an object holding secret_key.
        return post("/claim/exchange", null, body).getAsJsonObject().get("secret_key").getAsString();
    }

    private JsonElement post(String path, String secret, JsonObject body) throws IOException, InterruptedException {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(apiBase + path))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // The claim calls pass null and are sent without this header.
        if (secret != null) req.header("Authorization", "agent-key " + secret);
        HttpResponse<String> resp = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
        JsonObject root;
        try {
            // A body that isn't a JSON object, such as an HTML error page, fails here whatever the
            // HTTP status.
            root = JsonParser.parseString(resp.body()).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("playit API " + path + ": HTTP " + resp.statusCode() + " with an unreadable answer");
        }
        String status = str(root, "status");
        // Success depends only on the envelope's status field. The HTTP code is quoted only when
        // that field is blank.
        if (!"success".equals(status)) {
            throw new IOException("playit API " + path + " answered " + (status.isBlank() ? "HTTP " + resp.statusCode() : status)
                    + ": " + root.get("data"));
        }
        // A success without data returns JsonNull, which callers that ignore the result, such as
        // deleteTunnel, accept.
        return root.has("data") ? root.get("data") : JsonNull.INSTANCE;
    }

    private static String str(JsonObject o, String key) {
        // Absent keys and JSON null both read as "".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
