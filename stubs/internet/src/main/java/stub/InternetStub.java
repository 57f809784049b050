/*
 * Serves canned answers for every outside host PteroWrapper calls, from one HTTPS listener. Each
 * request is routed by its Host header to a per-service method, and that method's return type
 * picks the response: null gives 404, bytes give a download, Html gives a page, Status gives a
 * bare code, and any other object is sent as JSON. Paper jars and JDK archives are built when
 * their metadata is requested and stored in the shared files map by path. So for those two
 * services, the listing request must come before the matching file request.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside web services that PteroWrapper calls (no internet here). One HTTPS
 * server on 127.0.0.1:443 answers for every host name of the hosts file beside it, by the
 * request's Host header, and computes its answers from what it serves:
 * <ul>
 *   <li>fill.papermc.io (PaperMC fill v3): project paper, its versions' STABLE builds, the jar
 *       (the Minecraft server stand-in) with its sha256;</li>
 *   <li>api.adoptium.net: feature_releases/&lt;major&gt;/ga naming a JDK tar.gz whose bin/java runs this
 *       machine's java, with its sha256;</li>
 *   <li>nodejs.org/dist: listings naming node-v&lt;version&gt;-&lt;platform&gt;-&lt;arch&gt;.tar.gz, whose bin/node and
 *       lib/node_modules/npm/bin/npm-cli.js run this machine's node and npm;</li>
 *   <li>github.com and bin.equinox.io: the cloudflared, playit agent and ngrok stand-ins of stubs/bin;</li>
 *   <li>api.modrinth.com and cdn.modrinth.com: search, versions and files of a few plugin projects
 *       whose jars (with a plugin.yml) it builds;</li>
 *   <li>api.playit.gg and playit.gg: the claim flow with a claim page to approve or reject, agent run
 *       data, tunnel create and delete;</li>
 *   <li>discord.com webhooks: prints each posted embed.</li>
 * </ul>
 * Arguments: keystore, its password, the Minecraft server stand-in jar, the stubs/bin folder.
 */
public final class InternetStub {

    private static final Gson GSON = new Gson();

    private final byte[] serverJar;
    private final File binDir;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<JsonObject> modrinthProjects = new ArrayList<>();
    private final Map<String, String> claims = new ConcurrentHashMap<>();      // code -> state
    private final Map<String, String> secrets = new ConcurrentHashMap<>();     // secret -> agent id
    private final Map<String, JsonObject> playitTunnels = new ConcurrentHashMap<>();
    private final AtomicInteger tunnelIds = new AtomicInteger();

    private InternetStub(byte[] serverJar, File binDir) throws Exception {
        this.serverJar = serverJar;
        this.binDir = binDir;
        addModrinthProject("chunky", "Chunky", "Pre-generates chunks quickly", "1.4.10", "1.4.16", "1.4.20");
        addModrinthProject("essentialsx", "EssentialsX", "The essential plugin suite for servers", "2.20.1", "2.21.0");
        addModrinthProject("luckperms", "LuckPerms", "A permissions plugin", "5.4.140", "5.4.150");
    }

    public static void main(String[] args) throws Exception {
        InternetStub stub = new InternetStub(Files.readAllBytes(Path.of(args[2])), new File(args[3]));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) { ks.load(in, args[1].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Internet stand-in listening on https://127.0.0.1:443");
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        // Strips a port suffix, so a Host of fill.papermc.io:443 still matches its case.
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " https://" + host + ex.getRequestURI());
        try (ex) {
            Object answer = switch (host) {
                case "fill.papermc.io" -> paper(path);
                case "api.adoptium.net" -> adoptium(path, query(ex));
                case "nodejs.org" -> node(path);
                case "github.com" -> github(path);
                case "bin.equinox.io" -> ngrok(path);
                case "api.modrinth.com" -> modrinth(path, query(ex));
                case "cdn.modrinth.com" -> files.get(path);
                case "api.playit.gg" -> playit(path, body(ex), ex.getRequestHeaders().getFirst("Authorization"));
                case "playit.gg" -> claimPage(path, ex.getRequestMethod());
                case "discord.com" -> webhook(path, body(ex));
                default -> null;
            };
            if (answer == null) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[] bytes) {
                send(ex, 200, "application/octet-stream", bytes);
            } else if (answer instanceof Html html) {
                send(ex, 200, "text/html; charset=utf-8", html.text().getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof Status s) {
                send(ex, s.code(), "text/plain", new byte[0]);
            } else {
                send(ex, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private record Html(String text) {}
    private record Status(int code) {}

    // ── PaperMC fill v3 ──────────────────────────────────────────────────────

    private static final List<String> PAPER_VERSIONS = List.of("1.21.4", "1.21.3");

    private Object paper(String path) throws Exception {
        String base = "/v3/projects/paper";
        if (path.equals(base)) {
            JsonObject versions = new JsonObject();
            versions.add("1.21", GSON.toJsonTree(PAPER_VERSIONS));
            JsonObject root = new JsonObject();
            root.add("project", GSON.toJsonTree(Map.of("id", "paper", "name", "Paper")));
            root.add("versions", versions);
            return root;
        }
        if (path.startsWith(base + "/versions/") && path.endsWith("/builds")) {
            String version = path.substring((base + "/versions/").length(), path.length() - "/builds".length());
            if (!PAPER_VERSIONS.contains(version)) return null;
            // Unlike PaperMC, each listed version has exactly one build, id 100, and every version
            // serves the same jar bytes.
            String name = "paper-" + version + "-100.jar";
            files.put("/paper/" + name, serverJar);
            JsonObject dl = new JsonObject();
            dl.addProperty("name", name);
            dl.add("checksums", GSON.toJsonTree(Map.of("sha256", sha("SHA-256", serverJar))));
            dl.addProperty("size", serverJar.length);
            dl.addProperty("url", "https://fill.papermc.io/paper/" + name);
            JsonObject downloads = new JsonObject();
            downloads.add("server:default", dl);
            JsonObject build = new JsonObject();
            build.addProperty("id", 100);
            build.addProperty("channel", "STABLE");
            build.add("downloads", downloads);
            JsonArray builds = new JsonArray();
            builds.add(build);
            return builds;
        }
        return files.get(path);
    }

    // ── Adoptium ─────────────────────────────────────────────────────────────

    private Object adoptium(String path, Map<String, String> q) throws Exception {
        if (path.startsWith("/files/")) return files.get(path);
        String prefix = "/v3/assets/feature_releases/";
        if (!path.startsWith(prefix) || !path.endsWith("/ga")) return null;
        String major = path.substring(prefix.length(), path.length() - 3);
        // Non-numeric majors and majors outside 8 to 30 give an empty list. Inside that range, the
        // release name is always <major>.0.0+1 rather than a real release, and the archive's
        // bin/java only execs this machine's java.
        if (!major.matches("\\d+") || Integer.parseInt(major) < 8 || Integer.parseInt(major) > 30) return new JsonArray();
        String release = "jdk-" + major + ".0.0+1";
        String name = "OpenJDK" + major + "U-jdk_" + q.get("architecture") + "_" + q.get("os") + "_hotspot.tar.gz";
        String javaBin = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        byte[] tgz = tarGz(release, Map.of("bin/java", "#!/bin/sh\n# Stand-in JDK " + major + ": runs this machine's java.\nexec '" + javaBin + "' \"$@\"\n"));
        files.put("/files/" + name, tgz);
        JsonObject pkg = new JsonObject();
        pkg.addProperty("name", name);
        pkg.addProperty("link", "https://api.adoptium.net/files/" + name);
        pkg.addProperty("checksum", sha("SHA-256", tgz));
        JsonObject binary = new JsonObject();
        binary.add("package", pkg);
        binary.addProperty("os", q.get("os"));
        binary.addProperty("architecture", q.get("architecture"));
        JsonObject rel = new JsonObject();
        rel.addProperty("release_name", release);
        JsonArray binaries = new JsonArray();
        binaries.add(binary);
        rel.add("binaries", binaries);
        JsonArray out = new JsonArray();
        out.add(rel);
        return out;
    }

    // ── nodejs.org ───────────────────────────────────────────────────────────

    private Object node(String path) throws Exception {
        String nodeBin = onPath("node");
        String version = run(nodeBin, "--version").trim();         // e.g. v20.20.2
        // For v20.20.2 this takes 20, so only /dist/latest/ and /dist/latest-v20.x/ answer; other
        // Node lines give 404 here, unlike nodejs.org.
        String major = version.substring(1, version.indexOf('.'));
        String dir;
        if (path.startsWith("/dist/latest/")) dir = "/dist/latest/";
        else if (path.startsWith("/dist/latest-v" + major + ".x/")) dir = "/dist/latest-v" + major + ".x/";
        else return null;
        // Only a linux tarball is offered, arm64 or x64 after the host's own architecture,
        // whatever platform the client asks for.
        String arch = System.getProperty("os.arch").contains("aarch64") ? "arm64" : "x64";
        String tarName = "node-" + version + "-linux-" + arch + ".tar.gz";
        if (path.equals(dir)) {
            return new Html("<html><body><pre><a href=\"" + tarName + "\">" + tarName + "</a>\n<a href=\"SHASUMS256.txt\">SHASUMS256.txt</a></pre></body></html>");
        }
        if (!path.equals(dir + tarName)) return null;
        String npmCli = Path.of(onPath("npm")).toRealPath().toString();
        return tarGz("node-" + version + "-linux-" + arch, Map.of(
                "bin/node", "#!/bin/sh\n# Stand-in Node.js: runs this machine's node.\nexec '" + nodeBin + "' \"$@\"\n",
                "lib/node_modules/npm/bin/npm-cli.js", "// Stand-in npm: runs this machine's npm.\nrequire('" + npmCli + "');\n"));
    }

    // ── GitHub release assets and the ngrok zip: the stand-in binaries ───────

    private Object github(String path) throws IOException {
        if (path.startsWith("/cloudflare/cloudflared/releases/latest/download/cloudflared-")) return bin("cloudflared");
        if (path.startsWith("/playit-cloud/playit-agent/releases/latest/download/playit-")) return bin("playitd");
        return null;
    }

    private Object ngrok(String path) throws IOException {
        if (!path.startsWith("/c/") || !path.endsWith(".zip")) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("ngrok"));
            zip.write(bin("ngrok"));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private byte[] bin(String name) throws IOException {
        return Files.readAllBytes(new File(binDir, name).toPath());
    }

    // ── Modrinth v2 ──────────────────────────────────────────────────────────

    private void addModrinthProject(String slug, String title, String description, String... versions) throws Exception {
        String id = "P" + Integer.toHexString(slug.hashCode()).toUpperCase();
        JsonObject p = new JsonObject();
        p.addProperty("project_id", id);
        p.addProperty("slug", slug);
        p.addProperty("title", title);
        p.addProperty("description", description);
        p.addProperty("icon_url", "https://cdn.modrinth.com/data/" + id + "/icon.png");
        p.addProperty("downloads", 1000L * slug.length() * versions.length);
        JsonArray vs = new JsonArray();
        for (int i = versions.length - 1; i >= 0; i--) {           // newest first
            String number = versions[i];
            String vid = "V" + Integer.toHexString((slug + number).hashCode()).toUpperCase();
            String fileName = title + "-" + number + ".jar";
            byte[] jar = pluginJar(title, number, description);
            String url = "/data/" + id + "/versions/" + vid + "/" + fileName;
            files.put(url, jar);
            JsonObject file = new JsonObject();
            file.addProperty("url", "https://cdn.modrinth.com" + url);
            file.addProperty("filename", fileName);
            file.addProperty("primary", true);
            file.addProperty("size", jar.length);
            file.add("hashes", GSON.toJsonTree(Map.of("sha512", sha("SHA-512", jar), "sha1", sha("SHA-1", jar))));
            JsonObject v = new JsonObject();
            v.addProperty("id", vid);
            v.addProperty("project_id", id);
            v.addProperty("version_number", number);
            v.addProperty("version_type", i == versions.length - 1 ? "release" : i == 0 ? "release" : "beta");
            v.add("game_versions", GSON.toJsonTree(i == 0 ? List.of("1.21.3") : List.of("1.21.3", "1.21.4")));
            v.add("loaders", GSON.toJsonTree(List.of("paper", "spigot", "bukkit")));
            JsonArray fl = new JsonArray();
            fl.add(file);
            v.add("files", fl);
            vs.add(v);
        }
        p.add("versions_full", vs);
        modrinthProjects.add(p);
    }

    private static byte[] pluginJar(String name, String version, String description) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write(("name: " + name + "\nversion: '" + version + "'\ndescription: " + description
                    + "\nmain: stub." + name + "\napi-version: '1.21'\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private Object modrinth(String path, Map<String, String> q) {
        if (path.equals("/v2/search")) {
            // Search is a plain lowercase substring match over slug, title and description; facets
            // and offset are ignored, unlike Modrinth.
            String query = q.getOrDefault("query", "").toLowerCase();
            int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
            JsonArray hits = new JsonArray();
            for (JsonObject p : modrinthProjects) {
                String text = (p.get("slug").getAsString() + " " + p.get("title").getAsString() + " "
                        + p.get("description").getAsString()).toLowerCase();
                if (hits.size() < limit && text.contains(query)) {
                    JsonObject hit = p.deepCopy();
                    hit.remove("versions_full");
                    hits.add(hit);
                }
            }
            JsonObject root = new JsonObject();
            root.add("hits", hits);
            // total_hits is the number of hits returned, which is capped by limit, whereas
            // Modrinth reports every match.
            root.addProperty("total_hits", hits.size());
            return root;
        }
        if (path.startsWith("/v2/project/") && path.endsWith("/version")) {
            String id = path.substring("/v2/project/".length(), path.length() - "/version".length());
            JsonArray loaders = q.containsKey("loaders") ? JsonParser.parseString(q.get("loaders")).getAsJsonArray() : null;
            JsonArray games = q.containsKey("game_versions") ? JsonParser.parseString(q.get("game_versions")).getAsJsonArray() : null;
            for (JsonObject p : modrinthProjects) {
                if (!p.get("project_id").getAsString().equals(id) && !p.get("slug").getAsString().equals(id)) continue;
                JsonArray out = new JsonArray();
                for (JsonElement el : p.getAsJsonArray("versions_full")) {
                    JsonObject v = el.getAsJsonObject();
                    if (loaders != null && !intersects(loaders, v.getAsJsonArray("loaders"))) continue;
                    if (games != null && !intersects(games, v.getAsJsonArray("game_versions"))) continue;
                    out.add(v);
                }
                return out;
            }
        }
        return null;
    }

    private static boolean intersects(JsonArray a, JsonArray b) {
        for (JsonElement x : a) if (b.contains(x)) return true;
        return false;
    }

    // ── playit.gg ────────────────────────────────────────────────────────────

    private Object playit(String path, JsonObject body, String auth) {
        String agentId = auth != null && auth.startsWith("agent-key ") ? secrets.get(auth.substring(10)) : null;
        switch (path) {
            case "/claim/setup" -> {
                String code = body.get("code").getAsString();
                String state = claims.computeIfAbsent(code, c -> "WaitingForUserVisit");
                return ok(state);
            }
            case "/claim/exchange" -> {
                String code = body.get("code").getAsString();
                if (!"UserAccepted".equals(claims.get(code))) return fail("NotAccepted");
                String secret = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                secrets.put(secret, UUID.randomUUID().toString());
                claims.put(code, "Exchanged");
                return ok(GSON.toJsonTree(Map.of("secret_key", secret)));
            }
            default -> { }
        }
        if (agentId == null) return fail("AuthError");
        switch (path) {
            case "/agents/rundata" -> {
                JsonArray tunnels = new JsonArray();
                playitTunnels.values().stream().filter(t -> agentId.equals(t.get("agent_id").getAsString())).forEach(tunnels::add);
                JsonObject data = new JsonObject();
                data.addProperty("agent_id", agentId);
                data.addProperty("agent_type", "self-managed");
                data.add("tunnels", tunnels);
                return ok(data);
            }
            case "/tunnels/create" -> {
                JsonObject origin = body.getAsJsonObject("origin").getAsJsonObject("data");
                if (!agentId.equals(origin.get("agent_id").getAsString())) return fail("AgentNotFound");
                int n = tunnelIds.incrementAndGet();
                String id = UUID.nameUUIDFromBytes((agentId + n).getBytes(StandardCharsets.UTF_8)).toString();
                JsonObject t = new JsonObject();
                t.addProperty("id", id);
                t.addProperty("agent_id", agentId);
                t.addProperty("name", body.get("name").getAsString());
                t.add("tunnel_type", body.get("tunnel_type"));
                t.addProperty("proto", body.get("port_type").getAsString());
                t.addProperty("local_ip", origin.get("local_ip").getAsString());
                t.addProperty("local_port", origin.get("local_port").getAsInt());
                // Domain and ports come from the name and a counter. For example, the third tunnel
                // created, named "My Server", gets myserver-3.gl.at.ply.gg and ports 20003 to
                // 20004.
                t.addProperty("assigned_domain", body.get("name").getAsString().toLowerCase().replaceAll("[^a-z0-9]", "") + "-" + n + ".gl.at.ply.gg");
                t.add("custom_domain", JsonNull.INSTANCE);
                t.add("port", GSON.toJsonTree(Map.of("from", 20000 + n, "to", 20001 + n)));
                t.add("disabled", JsonNull.INSTANCE);
                playitTunnels.put(id, t);
                return ok(GSON.toJsonTree(Map.of("id", id)));
            }
            case "/tunnels/delete" -> {
                JsonObject t = playitTunnels.get(body.get("tunnel_id").getAsString());
                if (t == null || !agentId.equals(t.get("agent_id").getAsString())) return fail("TunnelNotFound");
                playitTunnels.remove(body.get("tunnel_id").getAsString());
                return ok(JsonNull.INSTANCE);
            }
            default -> { return null; }
        }
    }

    /** The claim page https://playit.gg/claim/&lt;code&gt;: opening it counts as the visit; its buttons approve or reject. */
    private Object claimPage(String path, String method) {
        if (!path.startsWith("/claim/")) return null;
        String[] parts = path.substring(7).split("/");
        String code = parts[0];
        if (parts.length == 2 && method.equals("POST")) {
            if (!claims.containsKey(code)) return new Status(404);
            claims.put(code, parts[1].equals("approve") ? "UserAccepted" : "UserRejected");
            return new Html("<p>Claim " + code + ": " + claims.get(code) + ". You can close this page.</p>");
        }
        if (!claims.containsKey(code)) return new Html("<p>Unknown claim code " + code + ".</p>");
        claims.computeIfPresent(code, (c, s) -> s.equals("WaitingForUserVisit") ? "WaitingForUser" : s);
        return new Html("<h1>playit.gg (stand-in)</h1><p>Link agent " + code + " to your account?</p>"
                + "<form method=post action=\"/claim/" + code + "/approve\"><button>Approve</button></form>"
                + "<form method=post action=\"/claim/" + code + "/reject\"><button>Reject</button></form>");
    }

    private static JsonObject ok(Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.add("data", data instanceof JsonElement e ? e : GSON.toJsonTree(data));
        return o;
    }

    private static JsonObject fail(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "fail");
        o.addProperty("data", reason);
        return o;
    }

    // ── Discord webhooks ─────────────────────────────────────────────────────

    private Object webhook(String path, JsonObject body) {
        if (!path.startsWith("/api/webhooks/")) return null;
        for (JsonElement e : body.has("embeds") ? body.getAsJsonArray("embeds") : new JsonArray()) {
            JsonObject embed = e.getAsJsonObject();
            System.out.println("[Discord webhook " + path.substring(14) + "] embed colour #"
                    + Integer.toHexString(embed.has("color") ? embed.get("color").getAsInt() : 0)
                    + ": " + (embed.has("description") ? embed.get("description").getAsString() : embed));
        }
        return new Status(204);
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** A .tar.gz whose single top folder {@code top} holds the given executable files. */
    private static byte[] tarGz(String top, Map<String, String> entries) throws Exception {
        Path dir = Files.createTempDirectory("stub-tar");
        for (Map.Entry<String, String> e : entries.entrySet()) {
            Path f = dir.resolve(top).resolve(e.getKey());
            Files.createDirectories(f.getParent());
            Files.writeString(f, e.getValue());
            f.toFile().setExecutable(true);
        }
        Path out = dir.resolve("out.tar.gz");
        run("tar", "czf", out.toString(), "-C", dir.toString(), top);
        byte[] bytes = Files.readAllBytes(out);
        run("rm", "-rf", dir.toString());
        return bytes;
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed: " + out);
        return out;
    }

    private static String onPath(String name) throws IOException {
        for (String d : System.getenv("PATH").split(File.pathSeparator)) {
            File f = new File(d, name);
            if (f.canExecute()) return f.getAbsolutePath();
        }
        throw new IOException(name + " not found on PATH");
    }

    private static String sha(String algorithm, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
