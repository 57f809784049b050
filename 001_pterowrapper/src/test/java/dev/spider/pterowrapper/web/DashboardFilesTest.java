/*
 * Tests the dashboard's file manager for Minecraft server s1, whose working directory is the mc
 * folder inside the temporary folder. Each test starts a Harness, then calls start(port). That
 * method lays out mc with a world folder, level.dat and server.properties, puts secret.txt one
 * level above mc, and returns an Api to log in with. JSON endpoints go through Api.get and
 * Api.post. Uploads and downloads use Api.raw with URL-encoded query strings, because their bodies
 * are raw bytes.
 */
package dev.spider.pterowrapper.web;

import com.sun.net.httpserver.HttpServer;

import dev.spider.pterowrapper.Harness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The dashboard's file manager over a Minecraft server's working directory. */
class DashboardFilesTest {

    @TempDir
    File dir;

    /**
     * Set by start, and read by tests to check files on disk.
     */
    private Path mc;

    private Api start(int port) throws Exception {
        mc = dir.toPath().resolve("mc");
        Files.createDirectories(mc.resolve("world/region"));
        Files.writeString(mc.resolve("world/level.dat"), "level");
        Files.writeString(mc.resolve("server.properties"), "motd=x\n");
        // Placed outside mc so the path test can try to reach it with '../'.
        Files.writeString(dir.toPath().resolve("secret.txt"), "outside");
        return new Api(port);
    }

    private static String config(int port) {
        return DashboardServerTest.config(port, "minecraft:\n  servers:\n    - {name: s1, working-directory: mc}\n");
    }

    private static String q(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static int upload(Api api, String path, byte[] data) throws Exception {
        return upload(api, path, data, "{\"success\":true");
    }

    /**
     * The path is URL-encoded into the query and the data becomes the request body. The body must
     * start with the expected JSON prefix, and the status is returned.
     */
    private static int upload(Api api, String path, byte[] data, String expected) throws Exception {
        var resp = api.raw(HttpRequest.newBuilder(URI.create(api.base() + "/api/mc/files/upload?name=s1&path=" + q(path)))
                .POST(HttpRequest.BodyPublishers.ofByteArray(data)));
        String body = new String(resp.body(), StandardCharsets.UTF_8);
        assertTrue(body.startsWith(expected), body);
        return resp.statusCode();
    }

    private static byte[] download(Api api, String pathsJson) throws Exception {
        // pathsJson is a JSON array passed as one encoded parameter. A single file comes back as
        // its bytes, and a folder comes back as a zip.
        return api.raw(HttpRequest.newBuilder(URI.create(api.base() + "/api/mc/files/download?name=s1&paths=" + q(pathsJson))).GET()).body();
    }

    private static List<String> names(Api api, String path) throws Exception {
        List<String> out = new java.util.ArrayList<>();
        // Keeps the server's order; the assertions expect folders before files, as in world and
        // then server.properties.
        api.get("/api/mc/files", "name", "s1", "path", path).get("entries").getAsJsonArray()
                .forEach(e -> out.add(e.getAsJsonObject().get("name").getAsString()));
        return out;
    }

    @Test
    void browseMakeUploadRenameCopyMoveDelete() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port))) {
            Api api = start(port).login();
            assertEquals(List.of("world", "server.properties"), names(api, ""));
            assertEquals(List.of("region", "level.dat"), names(api, "world"));
            assertTrue(api.post("/api/mc/files/mkdir", "name", "s1", "path", "", "folder", "docs").success());
            upload(api, "docs/a.txt", "alpha".getBytes());
            upload(api, "docs/b.txt", "beta".getBytes());
            assertTrue(api.post("/api/mc/files/rename", "name", "s1", "path", "docs/a.txt", "newName", "first.txt").success());
            // With an empty dest, the copy lands beside the source as 'b copy.txt', which the next
            // step moves.
            assertTrue(api.post("/api/mc/files/copy", "name", "s1", "path", "docs/b.txt", "dest", "").success());
            assertTrue(api.post("/api/mc/files/move", "name", "s1", "paths", List.of("docs/b copy.txt"), "dest", "world").success());
            assertTrue(api.post("/api/mc/files/delete", "name", "s1", "paths", List.of("docs/b.txt")).success());
            // Only first.txt is left in docs: a.txt was renamed, b.txt deleted and its copy moved
            // into world.
            assertEquals(List.of("first.txt"), names(api, "docs"));
            assertEquals("beta", Files.readString(mc.resolve("world/b copy.txt")));
            // Refusals are read from the message field of the reply.
            assertEquals("Already exists.", api.post("/api/mc/files/mkdir", "name", "s1", "path", "", "folder", "docs").field("message"));
            assertEquals("Cannot copy a folder into itself.", api.post("/api/mc/files/copy", "name", "s1", "path", "world", "dest", "world/region").field("message"));
        }
    }

    @Test
    void downloadsAFileAndAFolderAsAZip() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port))) {
            Api api = start(port).login();
            byte[] bytes = new byte[200_000];
            // The seed 7 makes every run write the same 200,000 bytes.
            new java.util.Random(7).nextBytes(bytes);
            Files.write(mc.resolve("world/region/r.0.0.mca"), bytes);
            assertArrayEquals(bytes, download(api, "[\"world/region/r.0.0.mca\"]"));

            List<String> entries = new java.util.ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download(api, "[\"world\"]")))) {
                // Entry names keep the chosen folder as their first segment, for example
                // world/level.dat.
                for (var e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) entries.add(e.getName());
            }
            assertTrue(entries.containsAll(List.of("world/level.dat", "world/region/r.0.0.mca")), entries.toString());
            // The temporary zip is deleted once the body is sent (the tests' temp folder is this build's own, see pom.xml).
            File tmp = new File(System.getProperty("java.io.tmpdir"));
            // Polls for up to 5 s until no file named pw-download-* is left in the temporary
            // folder.
            assertTrue(Harness.waitFor(() -> tmp.list((d, n) -> n.startsWith("pw-download-")).length == 0, 5000));
        }
    }

    @Test
    void archivesAndExtracts() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port))) {
            Api api = start(port).login();
            // Archiving two entries under the name 'backup' produces backup.zip in the server
            // root.
            assertTrue(api.post("/api/mc/files/archive", "name", "s1", "paths", List.of("world", "server.properties"),
                    "archiveName", "backup").success());
            // Extraction goes into a folder named after the archive without .zip, as the listing
            // of backup shows.
            assertTrue(api.post("/api/mc/files/unarchive", "name", "s1", "path", "backup.zip").success());
            assertEquals(List.of("world", "server.properties"), names(api, "backup"));
            assertEquals("level", Files.readString(mc.resolve("backup/world/level.dat")));
        }
    }

    @Test
    void uploadsFromAUrlAndRefusesOtherSchemes() throws Exception {
        // A local HTTP server on a port the operating system chooses serves the nine bytes 'zip
        // bytes' at /pack.zip.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/pack.zip", ex -> {
            byte[] b = "zip bytes".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        web.start();
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port))) {
            Api api = start(port).login();
            // The fetched file is saved in the given folder under the URL's last path segment,
            // pack.zip.
            assertTrue(api.post("/api/mc/files/fetch", "name", "s1", "path", "world",
                    "url", "http://127.0.0.1:" + web.getAddress().getPort() + "/pack.zip").success());
            assertEquals("zip bytes", Files.readString(mc.resolve("world/pack.zip")));
            // An ftp URL is refused with a message.
            Api.Reply ftp = api.post("/api/mc/files/fetch", "name", "s1", "path", "world", "url", "ftp://127.0.0.1/x");
            assertEquals("Only http/https URLs are supported.", ftp.field("message"));
        } finally {
            // Stops the local web server even when the Harness or an assertion fails.
            web.stop(0);
        }
    }

    @Test
    void pathsLeavingTheServersFolderAreRefused() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port))) {
            Api api = start(port).login();
            String refusal = "That path is outside this server's directory.";
            // '../' from the server root is refused with success false and the shared refusal
            // text.
            Api.Reply list = api.get("/api/mc/files", "name", "s1", "path", "../");
            assertFalse(list.get("success").getAsBoolean());
            assertEquals(refusal, list.field("message"));
            // The upload's refusal is matched as a JSON prefix, and no file may appear above mc.
            upload(api, "../evil.txt", "x".getBytes(), "{\"success\":false,\"message\":\"" + refusal);
            assertFalse(Files.exists(dir.toPath().resolve("evil.txt")));
            // An archive name containing '../' gets its own message, and no outside.zip is
            // written.
            assertEquals("Invalid archive name.", api.post("/api/mc/files/archive", "name", "s1", "paths", List.of("world"),
                    "archiveName", "../outside").field("message"));
            assertFalse(Files.exists(dir.toPath().resolve("outside.zip")));
            var resp = api.raw(HttpRequest.newBuilder(URI.create(api.base() + "/api/mc/files/download?name=s1&paths="
                    + q("[\"../secret.txt\"]"))).GET());
            // Downloads signal a refusal with status 400 and carry the same text in the body.
            assertEquals(400, resp.statusCode());
            assertTrue(new String(resp.body(), StandardCharsets.UTF_8).contains(refusal));
        }
    }
}
