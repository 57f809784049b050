/*
 * Checks the dashboard's Minecraft tools against server s1, which runs a prebuilt jar from a
 * sibling module. The tools covered are player actions over RCON, server.properties, plain config
 * files, and plugins served by a FakeModrinth attached to the plugin manager. config copies the
 * jar and returns YAML with s1 on auto-start, a random game port and an optional RCON fragment.
 * Most tests poll the console for 'Done (' before acting.
 */
package dev.spider.pterowrapper.web;

import dev.spider.pterowrapper.Harness;
import dev.spider.pterowrapper.minecraft.FakeModrinth;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The dashboard's Minecraft tools: players, server.properties, config files and plugins, on the stand-in server. */
class DashboardMinecraftToolsTest {

    @TempDir
    File dir;

    /** A config with server s1 on the stand-in jar; {@code rcon} is the entry's RCON part. */
    private String config(int port, String rcon) throws Exception {
        // rcon is inserted after auto-start inside the inline map, so it must be empty or begin
        // with a comma. The game port falls between 25700 and 25999.
        new File(dir, "mc").mkdirs();
        Files.copy(new File("../stubs/minecraft-server/target/minecraft-server.jar").toPath(), dir.toPath().resolve("mc/server.jar"));
        return DashboardServerTest.config(port, """
                minecraft:
                  servers:
                    - {name: s1, jar-file: server.jar, working-directory: mc, port: "%d", jvm-args: "-Xmx64M", auto-start: true %s}
                """.formatted(25700 + (int) (Math.random() * 300), rcon));
    }

    private static Api.Reply player(Api api, String action, String name) throws Exception {
        // Every action sends the reason 'griefing', which the ban list later reports.
        return api.post("/api/mc/players/action", "name", "s1", "action", action, "player", name, "reason", "griefing");
    }

    /**
     * Any exception counts as not started, so waitFor keeps polling.
     */
    private static boolean started(Api api) {
        try { return api.get("/api/mc/console", "name", "s1").get("lines").toString().contains("Done ("); } catch (Exception e) { return false; }
    }

    @Test
    void playersAreManagedOverRconAndRefusedWithoutIt() throws Exception {
        // The RCON port is drawn from 28000 to 28499.
        int port = Api.freePort(), rcon = 28000 + (int) (Math.random() * 500);
        try (Harness h = Harness.start(dir, config(port, ", rcon-enabled: true, rcon-port: \"" + rcon + "\", rcon-password: pw"))) {
            Api api = new Api(port).login();
            assertTrue(Harness.waitFor(() -> started(api), 20000));
            // Both players are opped, whitelisted and banned. Then Alice is pardoned and Bob
            // deopped, which leaves Alice as the only op and Bob as the only ban.
            for (String name : new String[]{"Alice", "Bob"}) {
                assertTrue(player(api, "op", name).success());
                assertTrue(player(api, "whitelist-add", name).success());
                assertTrue(player(api, "ban", name).success());
            }
            assertTrue(player(api, "pardon", "Alice").success());
            // The message carries the server's own answer to the deop command.
            assertEquals("Made Bob no longer a server operator", player(api, "deop", "Bob").field("message"));
            // A name containing a space and '!' is refused with 400.
            assertEquals(400, player(api, "op", "bad name!").status());

            var p = api.get("/api/mc/players", "name", "s1").json().getAsJsonObject();
            // max is read from the online part of the player reply; this server reports 20.
            assertEquals(20, p.getAsJsonObject("online").get("max").getAsInt());
            assertEquals(2, p.getAsJsonArray("whitelist").size());
            assertEquals("Alice", p.getAsJsonArray("ops").get(0).getAsJsonObject().get("name").getAsString());
            assertEquals(1, p.getAsJsonArray("ops").size());
            assertEquals("Bob", p.getAsJsonArray("banned").get(0).getAsJsonObject().get("name").getAsString());
            assertEquals("griefing", p.getAsJsonArray("banned").get(0).getAsJsonObject().get("reason").getAsString());
        }
    }

    @Test
    void withoutRconPlayerActionsAnswerWithPlayerManagersMessage() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port, ""))) {
            Api api = new Api(port).login();
            Api.Reply r = player(api, "op", "Alice");
            assertFalse(r.success());
            // The same text appears both as the action's failure message and as the message in the
            // player list's online part.
            assertEquals("RCON is not enabled for this server \u2014 enable it in Edit to manage players.", r.field("message"));
            assertEquals("RCON is not enabled for this server \u2014 enable it in Edit to manage players.",
                    api.get("/api/mc/players", "name", "s1").get("online").getAsJsonObject().get("message").getAsString());
        }
    }

    @Test
    void serverPropertiesAreSavedWithRconKeysUntouched() throws Exception {
        // Draws from 28600 to 28899, a range apart from the other RCON test's.
        int port = Api.freePort(), rcon = 28600 + (int) (Math.random() * 300);
        try (Harness h = Harness.start(dir, config(port, ", rcon-enabled: true, rcon-port: \"" + rcon + "\", rcon-password: pw"))) {
            Api api = new Api(port).login();
            assertTrue(Harness.waitFor(() -> started(api), 20000));
            var read = api.get("/api/mc/properties", "name", "s1").json().getAsJsonObject();
            assertEquals("20", read.getAsJsonObject("values").get("max-players").getAsString());
            // The schema is an ordered list, and its fourth entry is expected to have type
            // BOOLEAN.
            assertEquals("BOOLEAN", read.getAsJsonArray("schema").get(3).getAsJsonObject().get("type").getAsString());

            // rcon.password is sent with a new value, yet the file must keep the configured one.
            Api.Reply saved = api.post("/api/mc/properties", "name", "s1", "values",
                    Map.of("motd", "Hello there", "max-players", "7", "hardcore", "true", "rcon.password", "hacked"));
            assertTrue(saved.success(), saved.json().toString());
            Properties props = new Properties();
            try (var in = Files.newInputStream(dir.toPath().resolve("mc/server.properties"))) { props.load(in); }
            assertEquals("Hello there", props.getProperty("motd"));
            assertEquals("7", props.getProperty("max-players"));
            assertEquals("true", props.getProperty("hardcore"));
            assertEquals("pw", props.getProperty("rcon.password"));
            // The RCON port written to the file is still the one from the config entry.
            assertEquals(String.valueOf(rcon), props.getProperty("rcon.port"));
            // Saving flags the server as needing a restart.
            assertTrue(api.get("/api/mc").array().get(0).getAsJsonObject().get("restartPending").getAsBoolean());
        }
    }

    @Test
    void configFilesAreEditedAndBrokenYamlRefused() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port, ""))) {
            Api api = new Api(port).login();
            assertTrue(Harness.waitFor(() -> started(api), 20000));
            assertTrue(api.get("/api/mc/configs", "name", "s1").json().toString().contains("\"bukkit.yml\""));
            String text = api.get("/api/mc/config", "name", "s1", "path", "bukkit.yml").field("content");
            // Turns allow-end off by text replacement, so the saved file must equal exactly what
            // was sent.
            String edited = text.replace("allow-end: true", "allow-end: false");
            assertTrue(api.post("/api/mc/config", "name", "s1", "path", "bukkit.yml", "content", edited).success());
            assertEquals(edited, Files.readString(dir.toPath().resolve("mc/bukkit.yml")));

            // An unclosed flow sequence is refused, and the file on disk keeps the previous
            // content.
            Api.Reply broken = api.post("/api/mc/config", "name", "s1", "path", "bukkit.yml", "content", "settings:\n  a: [1\n");
            assertFalse(broken.success());
            assertTrue(broken.field("message").contains("does not parse"), broken.field("message"));
            assertEquals(edited, Files.readString(dir.toPath().resolve("mc/bukkit.yml")));
            // A path leaving the server folder is refused.
            assertFalse(api.post("/api/mc/config", "name", "s1", "path", "../config.yml", "content", "x: 1").success());
        }
    }

    @Test
    void pluginsAreFoundInstalledUpdatedAndRemoved() throws Exception {
        int port = Api.freePort();
        // Resources close in reverse order, so the Harness stops before FakeModrinth is closed.
        try (FakeModrinth modrinth = new FakeModrinth(); Harness h = Harness.start(dir, config(port, ""))) {
            // Attached to s1's plugin manager before any plugin request is made.
            modrinth.attach(h.wrapper.getMinecraftManager("s1").getPluginManager());
            Api api = new Api(port).login();
            var hit = api.get("/api/mc/plugins/search", "name", "s1", "q", "chunky").array().get(0).getAsJsonObject();
            assertEquals("P1", hit.get("projectId").getAsString());
            var versions = api.get("/api/mc/plugins/versions", "name", "s1", "project", "P1").array();
            assertEquals("1.1", versions.get(0).getAsJsonObject().get("versionNumber").getAsString());

            // Installing version V1.0 leaves a .pterowrapper-installed.json in plugins. The check
            // by jar name then reports that an update is available, and the update writes
            // Chunky-1.1.jar.
            assertTrue(api.post("/api/mc/plugins/install", "name", "s1", "projectId", "P1", "slug", "chunky", "versionId", "V1.0").success());
            assertTrue(Files.exists(dir.toPath().resolve("mc/plugins/.pterowrapper-installed.json")));
            var check = api.get("/api/mc/plugins/check", "name", "s1", "jar", "Chunky-1.0.jar").json().getAsJsonObject();
            assertTrue(check.get("updateAvailable").getAsBoolean());
            assertTrue(api.post("/api/mc/plugins/update", "name", "s1", "jar", "Chunky-1.0.jar").success());
            assertTrue(Files.exists(dir.toPath().resolve("mc/plugins/Chunky-1.1.jar")));

            // A jar dropped in by hand, not installed through the API, is still listed with its
            // name and version.
            Files.write(dir.toPath().resolve("mc/plugins/Handmade.jar"), FakeModrinth.pluginJar("Handmade", "2.0"));
            String listed = api.get("/api/mc/plugins", "name", "s1").json().toString();
            assertTrue(listed.contains("\"name\":\"Handmade\"") && listed.contains("\"version\":\"2.0\""), listed);
            // Removal is by jar file name, and the file is gone from disk afterwards.
            assertTrue(api.post("/api/mc/plugins/remove", "name", "s1", "jar", "Chunky-1.1.jar").success());
            assertFalse(Files.exists(dir.toPath().resolve("mc/plugins/Chunky-1.1.jar")));
        }
    }
}
