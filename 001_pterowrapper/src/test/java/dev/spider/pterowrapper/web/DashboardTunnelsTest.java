/*
 * Runs the wrapper with a dashboard and a tunnel restart delay of zero, after copying the tunnel
 * binaries from ../stubs/bin into runtime/, and drives /api/tunnels, /api/tunnels/binaries and
 * /api/playit through Api. The helpers tunnel and up re-read /api/tunnels on every call, so they
 * can be passed to Harness.waitFor to wait for states that settle asynchronously, such as RUNNING
 * with a public URL. The tests cover adding, editing, stopping, starting, restarting and deleting
 * tunnels, checks on names and ports, binary downloads, and linking and unlinking a playit account
 * through FakePlayit.
 */
package dev.spider.pterowrapper.web;

import dev.spider.pterowrapper.Harness;
import dev.spider.pterowrapper.config.WrapperConfig;
import dev.spider.pterowrapper.playit.FakePlayit;
import dev.spider.pterowrapper.tunnel.TunnelInstance;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The dashboard's tunnels, tunnel binaries and playit.gg account, on the stand-in binaries. */
class DashboardTunnelsTest {

    @TempDir
    File dir;

    /** Puts the stand-in binary where its downloader looks first: runtime/&lt;folder&gt;/&lt;name&gt;. */
    private void install(String name, String folder) throws Exception {
        // The ../stubs/bin source path is relative, so it depends on the directory the tests run
        // from.
        File target = new File(dir, "runtime/" + folder + "/" + name);
        target.getParentFile().mkdirs();
        Files.copy(new File("../stubs/bin/" + name).toPath(), target.toPath());
        // Files.copy without options isn't required to keep file permissions, so the execute bit
        // is set explicitly for the wrapper to be able to run the file.
        target.setExecutable(true);
    }

    private static String config(int port) {
        return "dashboard: {enabled: true, port: " + port + ", bind-address: 127.0.0.1, password: s3cret}\n"
                + "tunnels: {restart-delay-seconds: 0}\n";
    }

    /**
     * Finds the named tunnel in the /api/tunnels array and applies test to it. A missing tunnel,
     * or any exception such as a failed request or a missing field, gives false, so the helper can
     * be polled while a tunnel is still coming up.
     */
    private static boolean tunnel(Api api, String name, Predicate<com.google.gson.JsonObject> test) {
        try {
            for (var t : api.get("/api/tunnels").array()) {
                if (t.getAsJsonObject().get("name").getAsString().equals(name)) return test.test(t.getAsJsonObject());
            }
        } catch (Exception ignored) { }
        return false;
    }

    private static boolean up(Api api, String name) {
        // publicUrl is JSON null until the tunnel has an address, so RUNNING alone doesn't count
        // as up.
        return tunnel(api, name, t -> t.get("state").getAsString().equals("RUNNING") && !t.get("publicUrl").isJsonNull());
    }

    @Test
    void tunnelsAreAddedEditedControlledAndDeleted() throws Exception {
        install("cloudflared", "cloudflared");
        install("ngrok", "ngrok");
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port))) {
            Api api = new Api(port).login();
            assertTrue(api.post("/api/tunnels/add", "name", "cf", "port", "3000", "provider", "cloudflared", "autoStart", true).success());
            assertTrue(api.post("/api/tunnels/add", "name", "ng", "port", "3001", "provider", "ngrok", "protocol", "http",
                    "authtoken", "tok123", "autoStart", true).success());
            // Both tunnels were added with autoStart, so they must come up without an explicit
            // start action.
            assertTrue(Harness.waitFor(() -> up(api, "cf") && up(api, "ng"), 20000));
            String yaml = Files.readString(new File(dir, "config.yml").toPath());
            assertTrue(yaml.contains("name: cf") && yaml.contains("authtoken: tok123"));
            // The authtoken is written to config.yml but must not appear in the API listing.
            assertFalse(api.get("/api/tunnels").json().toString().contains("tok123"));

            // oldName picks the entry to change, and the empty authtoken must keep the stored one,
            // as the next assertions check.
            assertTrue(api.post("/api/tunnels/edit", "oldName", "ng", "name", "ng", "port", "3005", "provider", "ngrok",
                    "protocol", "http", "authtoken", "", "autoStart", true).success());
            WrapperConfig.TunnelEntry ng = h.wrapper.getConfig().getTunnelEntries().stream().filter(e -> e.name.equals("ng")).findFirst().orElseThrow();
            assertEquals(3005, ng.port);
            assertEquals("tok123", ng.authtoken);
            // The running tunnel must come back up and report the new port, 3005.
            assertTrue(Harness.waitFor(() -> up(api, "ng") && tunnel(api, "ng", t -> t.get("port").getAsInt() == 3005), 20000));

            assertTrue(api.post("/api/tunnels/action", "name", "cf", "action", "stop").success());
            // Stop is checked without waiting, so the state must already be STOPPED when the
            // action replies.
            assertTrue(tunnel(api, "cf", t -> t.get("state").getAsString().equals("STOPPED")));
            assertTrue(api.post("/api/tunnels/action", "name", "cf", "action", "start").success());
            assertTrue(Harness.waitFor(() -> up(api, "cf"), 10000));
            // The URL is kept so that the restart can be confirmed by a changed public URL.
            String url = h.wrapper.getTunnelManager().getTunnel("cf").getPublicUrl();
            assertTrue(api.post("/api/tunnels/action", "name", "cf", "action", "restart").success());
            assertTrue(Harness.waitFor(() -> up(api, "cf") && !url.equals(h.wrapper.getTunnelManager().getTunnel("cf").getPublicUrl()), 15000));
            // For restart-all, the relaunch of ng is confirmed by a new process id rather than by
            // its URL.
            long pid = pidOf(h, "ng");
            assertTrue(api.post("/api/tunnels/action", "action", "restart-all").success());
            assertTrue(Harness.waitFor(() -> up(api, "ng") && up(api, "cf") && pidOf(h, "ng") != pid, 20000));

            assertTrue(api.post("/api/tunnels/delete", "name", "cf").success());
            assertFalse(Files.readString(new File(dir, "config.yml").toPath()).contains("name: cf"));
        }
    }

    /**
     * Reads the private process field of TunnelInstance by reflection and returns its pid, or -1
     * when no process is held; if the field is renamed, this throws IllegalStateException.
     */
    private static long pidOf(Harness h, String name) {
        TunnelInstance t = h.wrapper.getTunnelManager().getTunnel(name);
        try {
            var f = TunnelInstance.class.getDeclaredField("process");
            f.setAccessible(true);
            Process p = (Process) f.get(t);
            return p == null ? -1 : p.pid();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void duplicateNamesAndNonNumericPortsAreRefused() throws Exception {
        install("cloudflared", "cloudflared");
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port))) {
            Api api = new Api(port).login();
            assertTrue(api.post("/api/tunnels/add", "name", "cf", "port", "3000", "provider", "cloudflared").success());
            // Names are compared without regard to case, so CF clashes with cf and gets 409 along
            // with the exact message below.
            Api.Reply dup = api.post("/api/tunnels/add", "name", "CF", "port", "3001", "provider", "cloudflared");
            assertEquals(409, dup.status());
            assertEquals("A tunnel named 'CF' already exists.", dup.field("error"));
            assertEquals("Port must be a number.", api.post("/api/tunnels/add", "name", "x", "port", "80a", "provider", "ngrok").field("error"));
            assertEquals("A name is required.", api.post("/api/tunnels/add", "name", " ", "port", "80", "provider", "ngrok").field("error"));
            // Entries named auto-dashboard are left out of the count, so only the first cf add
            // should remain after the refused ones.
            assertEquals(1, h.wrapper.getConfig().getTunnelEntries().stream().filter(e -> !e.name.equals("auto-dashboard")).count());
        }
    }

    @Test
    void binariesShowAsInstalledAndAFailedDownloadSaysSo() throws Exception {
        install("ngrok", "ngrok");
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port))) {
            Api api = new Api(port).login();
            // With ngrok already copied into runtime/ngrok, the download call succeeds and the
            // listing shows it as installed.
            assertTrue(api.post("/api/tunnels/download", "binary", "ngrok").success());
            var bins = api.get("/api/tunnels/binaries").json().getAsJsonObject();
            assertTrue(bins.get("ngrok").getAsBoolean());
            assertFalse(bins.get("playit").getAsBoolean());
            // No route to GitHub here (unless the outside-services stand-in runs): the page hears of the failure.
            Api.Reply playit = api.post("/api/tunnels/download", "binary", "playit");
            if (playit.status() != 200) assertEquals("Could not download playit; see the console.", playit.field("error"));
            // Either outcome passes, as long as the binaries listing agrees with the download
            // reply.
            assertEquals(playit.status() == 200, api.get("/api/tunnels/binaries").get("playit").getAsBoolean());
        }
    }

    @Test
    void playitAccountIsLinkedFromThePageAndUnlinked() throws Exception {
        // The binary file is named playitd but is placed in runtime/playit.
        install("playitd", "playit");
        int port = Api.freePort();
        try (FakePlayit playit = new FakePlayit(); Harness h = Harness.start(dir, config(port))) {
            // FakePlayit is attached to the wrapper before the first /api/playit request.
            playit.attach(h.wrapper);
            Api api = new Api(port).login();
            assertFalse(api.get("/api/playit").get("linked").getAsBoolean());
            String url = api.post("/api/playit/claim").field("url");
            assertTrue(url.startsWith("https://playit.gg/claim/"));
            // A second claim made while the first is pending returns the same URL rather than a
            // new one.
            assertEquals(url, api.post("/api/playit/claim").field("url"));
            // The claim status is polled until LINKED, and a failed request or missing field
            // counts as not yet linked.
            assertTrue(Harness.waitFor(() -> {
                try { return api.get("/api/playit").get("claim").getAsJsonObject().get("status").getAsString().equals("LINKED"); } catch (Exception e) { return false; }
            }, 15000));
            assertTrue(api.get("/api/playit").get("linked").getAsBoolean());

            assertTrue(api.post("/api/tunnels/add", "name", "mcp", "port", "25565", "provider", "playit", "playitType", "minecraft-java").success());
            // The expected address is the one FakePlayit hands out, and the null check avoids
            // calling getAsString on a JSON null.
            assertTrue(Harness.waitFor(() -> tunnel(api, "mcp", t -> "mcp.at.ply.gg:40001".equals(t.get("publicUrl").isJsonNull() ? null : t.get("publicUrl").getAsString())), 15000));

            assertTrue(api.post("/api/playit/unlink").success());
            // Unlinking must stop the playit tunnel at once, clear the stored secret key, and
            // cause exactly one deletion, which FakePlayit records.
            assertTrue(tunnel(api, "mcp", t -> t.get("state").getAsString().equals("STOPPED")));
            assertEquals("", h.wrapper.getConfig().getPlayitSecretKey());
            assertEquals(1, playit.deleted.size());
        }
    }
}
