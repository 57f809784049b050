/*
 * Talks to Modrinth's HTTP API over one shared HttpClient. search and listVersions build query
 * paths, send them through get, and map the JSON answers into SearchHit and VersionInfo records,
 * reading absent or null string fields as empty text. latestVersion takes the first entry that
 * listVersions returns. downloadAndVerify streams a version's file into a .part file beside the
 * target while hashing it, and moves the file into place only once the hash matches. request()
 * gives every call the same User-Agent and a 60-second timeout.
 */
package dev.spider.pterowrapper.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.spider.pterowrapper.PteroWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Client for Modrinth's public API (v2), used by {@link PluginManager}: search plugin projects,
 * list a project's versions for server loaders, and download a version's primary file with its
 * hash checked.
 */
public class ModrinthClient {

    private static final String API_BASE = "https://api.modrinth.com/v2";
    /**
     * A JSON array of the loaders a version must support, which listVersions URL-encodes into the
     * loaders query parameter.
     */
    private static final String LOADERS = "[\"paper\",\"spigot\",\"bukkit\",\"purpur\"]";

    public record SearchHit(String projectId, String slug, String title, String description,
                            String iconUrl, long downloads) {}
    /**
     * Fields the answer lacked hold empty strings because str() maps absent and null to "". sha512
     * and sha1 can therefore both be empty, and downloadAndVerify refuses that case.
     */
    public record VersionInfo(String versionId, String versionNumber, String versionType,
                              List<String> gameVersions, String fileName, String fileUrl,
                              String sha512, String sha1) {}

    private final String apiBase;
    /**
     * All requests share this client. The NORMAL policy lets downloads follow redirects to other
     * hosts, except from HTTPS to HTTP.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public ModrinthClient() {
        this(API_BASE);
    }

    /** Points the client at another API base; the program itself always uses Modrinth's. */
    ModrinthClient(String apiBase) {
        this.apiBase = apiBase;
    }

    public List<SearchHit> search(String query, int limit) throws IOException, InterruptedException {
        // The outer array ANDs the two groups and each inner group ORs its entries. Hits must
        // therefore be plugins carrying at least one of the four server loader categories.
        String facets = "[[\"project_type:plugin\"],[\"categories:paper\",\"categories:spigot\","
                + "\"categories:bukkit\",\"categories:purpur\"]]";
        // A null query becomes an empty search. The query and the facets are URL-encoded, and the
        // limit is appended as is.
        JsonObject root = get("/search?query=" + enc(query == null ? "" : query) + "&limit=" + limit
                + "&facets=" + enc(facets)).getAsJsonObject();
        List<SearchHit> out = new ArrayList<>();
        for (JsonElement el : root.getAsJsonArray("hits")) {
            JsonObject h = el.getAsJsonObject();
            // A hit without a downloads count gets 0.
            out.add(new SearchHit(str(h, "project_id"), str(h, "slug"), str(h, "title"), str(h, "description"),
                    str(h, "icon_url"), h.has("downloads") ? h.get("downloads").getAsLong() : 0));
        }
        return out;
    }

    /** The project's versions for server loaders, newest first; a blank game version means no filter. */
    public List<VersionInfo> listVersions(String projectId, String gameVersion) throws IOException, InterruptedException {
        // The project id is encoded too, so an odd id cannot break out of the path segment.
        String path = "/project/" + enc(projectId) + "/version?loaders=" + enc(LOADERS);
        if (gameVersion != null && !gameVersion.isBlank()) {
            // A game version such as 1.20.1 is sent as the encoded array ["1.20.1"]. This keeps
            // only versions that declare it.
            path += "&game_versions=" + enc("[\"" + gameVersion + "\"]");
        }
        List<VersionInfo> out = new ArrayList<>();
        for (JsonElement el : get(path).getAsJsonArray()) {
            JsonObject v = el.getAsJsonObject();
            JsonArray files = v.getAsJsonArray("files");
            // Versions with no files have nothing to download and are dropped.
            if (files == null || files.isEmpty()) continue;
            // The first file is the fallback. The first file flagged primary true replaces it, and
            // later flags are not looked at.
            JsonObject file = files.get(0).getAsJsonObject();
            for (JsonElement f : files) {
                if (f.getAsJsonObject().has("primary") && f.getAsJsonObject().get("primary").getAsBoolean()) {
                    file = f.getAsJsonObject();
                    break;
                }
            }
            List<String> gameVersions = new ArrayList<>();
            if (v.has("game_versions")) v.getAsJsonArray("game_versions").forEach(g -> gameVersions.add(g.getAsString()));
            // A file without hashes gets an empty object, so both hash fields become "".
            JsonObject hashes = file.has("hashes") ? file.getAsJsonObject("hashes") : new JsonObject();
            out.add(new VersionInfo(str(v, "id"), str(v, "version_number"), str(v, "version_type"), gameVersions,
                    str(file, "filename"), str(file, "url"), str(hashes, "sha512"), str(hashes, "sha1")));
        }
        return out;
    }

    /** The newest compatible version, or null when there is none. */
    public VersionInfo latestVersion(String projectId, String gameVersion) throws IOException, InterruptedException {
        List<VersionInfo> versions = listVersions(projectId, gameVersion);
        // Relies on the order of the API's answer: the first entry is taken as the newest.
        return versions.isEmpty() ? null : versions.get(0);
    }

    /**
     * Downloads the version's primary file beside {@code dest}, checks it against Modrinth's hash
     * (sha512, else sha1), and only then moves it onto {@code dest}. On any failure the file
     * already at {@code dest} is left as it was.
     */
    public void downloadAndVerify(VersionInfo version, File dest) throws IOException, InterruptedException {
        // sha512 is preferred. sha1 is used only when sha512 is null or blank.
        boolean useSha512 = version.sha512() != null && !version.sha512().isBlank();
        String expected = useSha512 ? version.sha512() : version.sha1();
        // Fails before any download when neither hash is given, so no unchecked file can reach
        // dest.
        if (expected == null || expected.isBlank()) throw new IOException("Modrinth gave no hash for " + version.fileName());

        // The temporary file sits in the same folder, for example Foo.jar.part for Foo.jar, so the
        // final move stays within one directory.
        File tmp = new File(dest.getParentFile(), dest.getName() + ".part");
        try {
            HttpResponse<InputStream> resp = http.send(request(version.fileUrl()).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (resp.statusCode() != 200) {
                // Closes the unread body so the connection is released before the error is thrown.
                resp.body().close();
                throw new IOException("HTTP " + resp.statusCode() + " downloading " + version.fileName());
            }
            MessageDigest digest = MessageDigest.getInstance(useSha512 ? "SHA-512" : "SHA-1");
            // Every byte copied to tmp passes through the digest, so the hash covers exactly what
            // was written.
            try (InputStream in = new DigestInputStream(resp.body(), digest)) {
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // hex() yields lowercase text. Comparing while ignoring case also accepts an expected
            // hash written in uppercase.
            String actual = hex(digest.digest());
            if (!actual.equalsIgnoreCase(expected)) {
                throw new IOException("Hash mismatch for " + version.fileName() + " (expected " + expected
                        + ", got " + actual + ")");
            }
            // Reached only after a match. REPLACE_EXISTING swaps out whatever file is already at
            // dest.
            Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception into the IOException the method declares.
            throw new IOException(e);
        } finally {
            // Also runs after a successful move, when tmp is already gone. After a failure it
            // removes the partial or mismatched download, and dest keeps its old content.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    private JsonElement get(String path) throws IOException, InterruptedException {
        // Paths are appended to apiBase, which the package-private constructor can point
        // elsewhere.
        HttpResponse<String> resp = http.send(request(apiBase + path).header("Accept", "application/json").GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the call before parsing, and the body is not put into
        // the message.
        if (resp.statusCode() != 200) {
            throw new IOException("HTTP " + resp.statusCode() + " from Modrinth");
        }
        return JsonParser.parseString(resp.body());
    }

    private HttpRequest.Builder request(String url) {
        PteroWrapper wrapper = PteroWrapper.getInstance();
        // Without a PteroWrapper instance, a fixed version string goes into the User-Agent
        // instead.
        String version = wrapper != null ? wrapper.getVersion() : "1.1.0";
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("User-Agent", "PteroWrapper/" + version + " (Minecraft server plugin manager)");
    }

    private static String str(JsonObject o, String key) {
        // Missing keys and JSON null both give "", so records built from this hold "" rather than
        // null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x on a byte prints two lowercase digits, negative bytes included: (byte) -1 gives
        // "ff" and 10 gives "0a".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
