package dev.spider.pterowrapper.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Modrinth's v2 API on this machine: one plugin project, "chunky", with versions 1.0 and 1.1 (newest first). */
public final class FakeModrinth implements AutoCloseable {

    /** File name of a version whose served bytes no longer match the hash the API gives. */
    public volatile String corrupt = null;
    /**
     * Keyed by download file name. Insertion order is kept, so the version list comes out in the
     * order the constructor adds the jars, with 1.1 first. Each key also yields its version number
     * and id.
     */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    private final HttpServer server;
    private final String base;

    public FakeModrinth() throws IOException {
        // Port 0 lets the OS choose a free port, so base can only be built after the server is
        // created.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // 1.1 is added before 1.0 so that the version list is newest first.
        files.put("Chunky-1.1.jar", pluginJar("Chunky", "1.1"));
        files.put("Chunky-1.0.jar", pluginJar("Chunky", "1.0"));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Builds a zip holding only a plugin.yml. The version is single-quoted so that YAML reads a
     * value like 1.0 as a string and not as a number.
     */
    public static byte[] pluginJar(String name, String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write(("name: " + name + "\nversion: '" + version + "'\ndescription: Pregenerates chunks\nmain: x.Main\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Points the server's PluginManager at this fake. */
    public void attach(PluginManager plugins) throws Exception {
        // Replaces the private modrinth field by reflection, so every later install or update uses
        // this fake.
        Field f = PluginManager.class.getDeclaredField("modrinth");
        f.setAccessible(true);
        f.set(plugins, new ModrinthClient(base + "/v2"));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json";
        if (path.equals("/v2/search")) {
            JsonObject hit = new JsonObject();
            hit.addProperty("project_id", "P1");
            hit.addProperty("slug", "chunky");
            hit.addProperty("title", "Chunky");
            hit.addProperty("description", "Pregenerates chunks");
            hit.addProperty("icon_url", base + "/icon.png");
            hit.addProperty("downloads", 1234);
            JsonArray hits = new JsonArray();
            // Only a query containing "query=chunk" gets the single hit. Any other query gets an
            // empty hits array.
            if (ex.getRequestURI().getQuery().contains("query=chunk")) hits.add(hit);
            JsonObject root = new JsonObject();
            root.add("hits", hits);
            out = root.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/v2/project/P1/version")) {
            JsonArray versions = new JsonArray();
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                // For example, "Chunky-1.1.jar" becomes version_number "1.1" and id "V1.1", which
                // is the id the tests pass to install.
                String number = e.getKey().replace("Chunky-", "").replace(".jar", "");
                JsonObject v = new JsonObject();
                v.addProperty("id", "V" + number);
                v.addProperty("version_number", number);
                v.addProperty("version_type", "release");
                JsonArray games = new JsonArray();
                games.add("1.21.4");
                v.add("game_versions", games);
                JsonObject file = new JsonObject();
                file.addProperty("url", base + "/files/" + e.getKey());
                file.addProperty("filename", e.getKey());
                file.addProperty("primary", true);
                JsonObject hashes = new JsonObject();
                // The hash always covers the real jar bytes, even for the corrupt file, so a
                // tampered download fails verification.
                hashes.addProperty("sha512", sha512(e.getValue()));
                file.add("hashes", hashes);
                JsonArray fileList = new JsonArray();
                fileList.add(file);
                v.add("files", fileList);
                versions.add(v);
            }
            out = versions.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            String name = path.substring(7);
            // If the requested name is the corrupt one, the fixed text "tampered" is served
            // instead of the jar bytes.
            out = name.equals(corrupt) ? "tampered".getBytes(StandardCharsets.UTF_8) : files.get(name);
            type = "application/java-archive";
        } else {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String sha512(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the 64-byte SHA-512 gives a
            // 128-character string.
            for (byte b : MessageDigest.getInstance("SHA-512").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
