/*
 * Exercises the dashboard's endpoints for Node.js bots, Python bots, Minecraft servers and console
 * macros end to end. Each test writes scripts into the temporary folder, builds YAML with
 * config(port), starts a Harness on it and logs in with a fresh Api. Assertions poll consoles and
 * states through small helpers that turn exceptions into false or empty values, so Harness.waitFor
 * can simply retry. Some checks go behind the API to the wrapper's config and process managers, to
 * compare saved entries and process ids.
 */
package dev.spider.pterowrapper.web;

import dev.spider.pterowrapper.Harness;
import dev.spider.pterowrapper.config.WrapperConfig;
import dev.spider.pterowrapper.python.PythonProcessManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The dashboard's Node.js bots, Python bots, Minecraft servers and console macros. */
class DashboardBotsTest {

    @TempDir
    File dir;

    /**
     * Writes a Node bot that prints 'A ' plus env X, echoes each stdin line prefixed with 'IN '
     * and stays alive on a timer. It also writes a Python bot that prints 'P' and then sleeps
     * forever. Restart delay 0 keeps restarts immediate. Tests append indented bot lists directly
     * to the returned text.
     */
    private String config(int port) throws Exception {
        Files.createDirectories(dir.toPath().resolve("bots/a"));
        Files.createDirectories(dir.toPath().resolve("bots/p"));
        Files.writeString(dir.toPath().resolve("bots/a/index.js"),
                "console.log('A ' + process.env.X); process.stdin.on('data', d => console.log('IN ' + d.toString().trim()));"
                        + " setInterval(() => {}, 1000);\n");
        Files.writeString(dir.toPath().resolve("bots/a/package.json"), "{\"name\":\"a\",\"version\":\"1.0.0\"}");
        Files.writeString(dir.toPath().resolve("bots/p/main.py"), "import time\nprint('P', flush=True)\nwhile True: time.sleep(1)\n");
        return DashboardServerTest.config(port, "node:\n  node-executable: /usr/bin/node\n  restart-delay-seconds: 0\n");
    }

    /**
     * Scans the bot list of one type for an exact name match. An entry without a state field gives
     * an empty string, and a name that is not listed gives 'GONE', which the removal check relies
     * on.
     */
    private static String state(Api api, String type, String name) throws Exception {
        for (var b : api.get("/api/bots", "type", type).array()) {
            var o = b.getAsJsonObject();
            if (o.get("name").getAsString().equals(name)) return o.has("state") ? o.get("state").getAsString() : "";
        }
        return "GONE";
    }

    private static String console(Api api, String type, String name) throws Exception {
        // Returns the lines array as its JSON text, so callers search it with contains rather than
        // line by line.
        return api.get("/api/bots/console", "type", type, "name", name).get("lines").toString();
    }

    @Test
    void botsAreAddedEditedAndRemovedAndBadAddsRefused() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port))) {
            Api api = new Api(port).login();
            // Gson turns the env map into a nested JSON object. The Node script prints X, so a
            // later 'A one' proves the env reached the process.
            assertTrue(api.post("/api/bots/add", "type", "node", "name", "a", "entryFile", "bots/a/index.js",
                    "autoStart", true, "env", Map.of("X", "one")).success());
            assertTrue(api.post("/api/bots/add", "type", "python", "name", "p", "entryFile", "bots/p/main.py").success());
            // Each add is written to config.yml on disk, checked here by the entry paths.
            String yaml = Files.readString(new File(dir, "config.yml").toPath());
            assertTrue(yaml.contains("bots/a/index.js") && yaml.contains("bots/p/main.py"));
            // Polls both consoles for up to 30 s: Node prints 'A one' from its env, and Python
            // prints 'P'.
            assertTrue(Harness.waitFor(() -> has(api, "node", "a", "A one") && has(api, "python", "p", "P"), 30000));

            // The name 'A' differs from 'a' only in case, yet it is refused with 409, so names
            // clash regardless of case.
            Api.Reply dup = api.post("/api/bots/add", "type", "node", "name", "A", "entryFile", "bots/a/index.js");
            assertEquals(409, dup.status());
            assertEquals("A bot named 'A' already exists.", dup.field("error"));
            // An entry file made only of a space is refused with 400.
            assertEquals(400, api.post("/api/bots/add", "type", "python", "name", "q", "entryFile", " ").status());

            // The edit renames a to alpha and changes X. The new console line 'A two' can only
            // come from a process started with the new env.
            assertTrue(api.post("/api/bots/edit", "type", "node", "oldName", "a", "name", "alpha",
                    "entryFile", "bots/a/index.js", "autoStart", true, "env", Map.of("X", "two")).success());
            assertTrue(Harness.waitFor(() -> has(api, "node", "alpha", "A two"), 20000));
            // The in-memory config holds only the new name, not the old one as well.
            assertEquals(List.of("alpha"), h.wrapper.getConfig().getNodeBots().stream().map(e -> e.name).toList());

            assertTrue(api.post("/api/bots/remove", "type", "python", "name", "p").success());
            // After removal, the bot is not listed at all.
            assertEquals("GONE", state(api, "python", "p"));
            assertTrue(h.wrapper.getConfig().getPythonBots().isEmpty());
        }
    }

    @Test
    void botsAreControlledAndTheirConsoleTakesInput() throws Exception {
        int port = Api.freePort();
        // Appends one Node bot under the node section and a python section with one bot. Neither
        // has an auto-start key.
        String cfg = config(port) + "  bots:\n    - {name: a, entry-file: bots/a/index.js}\npython:\n  bots:\n    - {name: p, entry-file: bots/p/main.py}\n";
        // An empty requirements.txt is enough for the Python install to run and create the bot's
        // .venv folder.
        Files.writeString(dir.toPath().resolve("bots/p/requirements.txt"), "");
        try (Harness h = Harness.start(dir, cfg)) {
            Api api = new Api(port).login();
            // Python is looked up for an install too, before any Python bot has started.
            assertEquals(200, api.post("/api/bots/action", "type", "python", "name", "p", "action", "install").status());
            assertTrue(new File(dir, "bots/p/.venv").isDirectory());
            // Sending stdin to a bot that is not running is answered with 409 and an error naming
            // the bot.
            Api.Reply stopped = api.post("/api/bots/stdin", "type", "node", "name", "a", "line", "hi");
            assertEquals(409, stopped.status());
            assertEquals("Bot 'a' is not running.", stopped.field("error"));

            assertTrue(api.post("/api/bots/action", "type", "node", "name", "a", "action", "install").success());
            // Checked right after the reply without polling, so the install's completion line is
            // already in the console when the action returns. The bot stays STOPPED afterwards.
            assertTrue(console(api, "node", "a").contains("npm install completed successfully."));
            assertEquals("STOPPED", state(api, "node", "a"));
            assertTrue(api.post("/api/bots/action", "type", "node", "name", "a", "action", "start").success());
            // This bot has no X set, so the script prints 'A undefined'.
            assertTrue(Harness.waitFor(() -> has(api, "node", "a", "A undefined"), 20000));
            assertTrue(api.post("/api/bots/stdin", "type", "node", "name", "a", "line", "hello bot").success());
            assertTrue(Harness.waitFor(() -> has(api, "node", "a", "IN hello bot"), 10000));

            // Recorded so the test can show later that the install and the refused start left this
            // same process running.
            int pid = h.wrapper.getNodeManager("a").getPid();
            // Installing on a running bot leaves it running; a Start during the install is refused, so no second copy runs.
            Files.writeString(dir.toPath().resolve("bots/a/package.json"), "{\"name\":\"a\",\"version\":\"1.0.0\",\"scripts\":{\"preinstall\":\"sleep 2\"}}");
            // Runs on another thread because the action's reply arrives only when the install
            // finishes.
            var install = CompletableFuture.supplyAsync(() -> install(api, "node", "a"));
            assertTrue(Harness.waitFor(() -> "INSTALLING".equals(uncheckedState(api)), 10000));
            // The start request itself reports success; the refusal appears only as a console
            // line.
            assertTrue(api.post("/api/bots/action", "type", "node", "name", "a", "action", "start").success());
            assertTrue(Harness.waitFor(() -> has(api, "node", "a", "Bot is already installing dependencies."), 10000));
            assertTrue(install.get().success());
            assertEquals("RUNNING", state(api, "node", "a"));
            assertEquals(pid, h.wrapper.getNodeManager("a").getPid());
            // The same for a Python bot while its install makes a new venv.
            assertTrue(api.post("/api/bots/action", "type", "python", "name", "p", "action", "start").success());
            assertTrue(Harness.waitFor(() -> h.wrapper.getPythonManager("p").getPid() > 0, 20000));
            int pyPid = h.wrapper.getPythonManager("p").getPid();
            // Moving .venv aside makes the install build a new one, so the INSTALLING state can be
            // observed.
            Files.move(dir.toPath().resolve("bots/p/.venv"), dir.toPath().resolve("bots/p/old-venv"));
            var pyInstall = CompletableFuture.supplyAsync(() -> install(api, "python", "p"));
            assertTrue(Harness.waitFor(() -> h.wrapper.getPythonManager("p").getState() == PythonProcessManager.BotState.INSTALLING, 10000));
            assertTrue(api.post("/api/bots/action", "type", "python", "name", "p", "action", "start").success());
            assertTrue(Harness.waitFor(() -> has(api, "python", "p", "Bot is already installing dependencies."), 10000));
            assertTrue(pyInstall.get().success());
            assertEquals(pyPid, h.wrapper.getPythonManager("p").getPid());
            assertTrue(api.post("/api/bots/action", "type", "node", "name", "a", "action", "restart").success());
            // Restart must produce a positive pid that differs from the one recorded before the
            // install.
            assertTrue(Harness.waitFor(() -> h.wrapper.getNodeManager("a").getPid() > 0 && h.wrapper.getNodeManager("a").getPid() != pid, 20000));
            assertTrue(api.post("/api/bots/action", "type", "node", "name", "a", "action", "stop").success());
            // Stop completes in the background, so the state is polled until it reads STOPPED.
            assertTrue(Harness.waitFor(() -> "STOPPED".equals(uncheckedState(api)), 15000));
        }
    }

    @Test
    void aPythonBotWhoseEntryFileHasNoFolderGetsItsVenvBesideIt() throws Exception {
        int port = Api.freePort();
        String cfg = config(port);
        // The entry file sits in the temporary folder's root with no subfolder, so .venv is
        // expected in that root. The 60 s wait covers creating the venv as well as starting the
        // bot.
        Files.writeString(dir.toPath().resolve("root.py"), "import time\nprint('ROOT PY', flush=True)\nwhile True: time.sleep(1)\n");
        Files.writeString(dir.toPath().resolve("requirements.txt"), "");
        try (Harness h = Harness.start(dir, cfg)) {
            Api api = new Api(port).login();
            assertTrue(api.post("/api/bots/add", "type", "python", "name", "rp", "entryFile", "root.py").success());
            assertTrue(Harness.waitFor(() -> has(api, "python", "rp", "ROOT PY") && new File(dir, ".venv").isDirectory(), 60000));
        }
    }

    @Test
    void minecraftServerIsManagedFromThePage() throws Exception {
        int port = Api.freePort();
        new File(dir, "mc").mkdirs();
        // Copies a prebuilt server jar from a sibling module's target folder, resolved against the
        // working directory. That module must therefore be built before this test runs.
        Files.copy(new File("../stubs/minecraft-server/target/minecraft-server.jar").toPath(), dir.toPath().resolve("mc/server.jar"));
        // Picks an RCON port from 27000 to 27499, making clashes with other runs less likely.
        int rcon = 27000 + (int) (Math.random() * 500);
        try (Harness h = Harness.start(dir, config(port))) {
            Api api = new Api(port).login();
            // Ports and the timeout are sent as strings, and the saved entry keeps rconPort as
            // that string.
            assertTrue(api.post("/api/mc/add", "name", "s1", "jarFile", "server.jar", "workingDirectory", "mc", "port", "25630",
                    "jvmArgs", "-Xmx64M", "rconEnabled", true, "rconPort", String.valueOf(rcon), "rconPassword", "pw",
                    "stopTimeoutSeconds", "10").success());
            WrapperConfig.MinecraftEntry saved = h.wrapper.getConfig().getMinecraftServers().get(0);
            assertEquals(String.valueOf(rcon), saved.rconPort);
            Api.Reply notRunning = api.post("/api/mc/command", "name", "s1", "command", "list");
            assertEquals("Server 's1' is not running.", notRunning.field("error"));
            // "stop" sent while the server is down changes nothing: it starts next.
            assertEquals(409, api.post("/api/mc/command", "name", "s1", "command", "stop").status());

            // Starting is asynchronous; 'Done (' in the console is polled as the sign that the
            // server is up.
            assertTrue(api.post("/api/mc/action", "name", "s1", "action", "start").success());
            assertTrue(Harness.waitFor(() -> mcConsole(api, "s1").contains("Done ("), 20000));
            Api.Reply reply = api.post("/api/mc/command", "name", "s1", "command", "list");
            // With RCON enabled, the command is sent over RCON and the reply carries the server's
            // output.
            assertTrue(reply.get("viaRcon").getAsBoolean());
            assertEquals("There are 0 of a max of 20 players online: ", reply.field("output"));
            assertEquals(25630, api.get("/api/mc").array().get(0).getAsJsonObject().get("resolvedPort").getAsInt());
            // Edited while running: the new server starts once the old one has stopped, so RCON's port is free.
            assertTrue(api.post("/api/mc/edit", "oldName", "s1", "name", "s1", "jarFile", "server.jar", "workingDirectory", "mc",
                    "port", "25630", "jvmArgs", "-Xmx80M", "rconEnabled", true, "rconPort", String.valueOf(rcon), "stopTimeoutSeconds", "10").success());
            assertTrue(Harness.waitFor(() -> mcConsole(api, "s1").contains("Done ("), 20000));
            // No 'exited with code' line may appear after the edit's stop and start.
            assertFalse(mcConsole(api, "s1").contains("exited with code"));

            // kill, restart and stop are each confirmed through the console text or the manager's
            // isRunning flag.
            assertTrue(api.post("/api/mc/action", "name", "s1", "action", "kill").success());
            assertTrue(Harness.waitFor(() -> mcConsole(api, "s1").contains("Minecraft server killed."), 10000));
            assertTrue(api.post("/api/mc/action", "name", "s1", "action", "restart").success());
            assertTrue(Harness.waitFor(() -> h.wrapper.getMinecraftManager("s1").isRunning(), 15000));
            assertTrue(api.post("/api/mc/action", "name", "s1", "action", "stop").success());
            assertTrue(Harness.waitFor(() -> !h.wrapper.getMinecraftManager("s1").isRunning(), 15000));

            // Edit: a blank RCON password keeps the stored one.
            assertTrue(api.post("/api/mc/edit", "oldName", "s1", "name", "lobby", "jarFile", "server.jar", "workingDirectory", "mc",
                    "rconEnabled", true, "rconPassword", "").success());
            // The first config entry, now renamed lobby, still holds the original password.
            assertEquals("pw", h.wrapper.getConfig().getMinecraftServers().get(0).rconPassword);
            // Removing by the new name empties the server list.
            assertTrue(api.post("/api/mc/remove", "name", "lobby").success());
            assertTrue(h.wrapper.getConfig().getMinecraftServers().isEmpty());
        }
    }

    @Test
    void macrosAreSavedRunAndKeptAcrossARestart() throws Exception {
        int port = Api.freePort();
        // Bot a has auto-start: true, so it runs without a start action.
        String cfg = config(port) + "  bots:\n    - {name: a, entry-file: bots/a/index.js, auto-start: true}\n";
        try (Harness h = Harness.start(dir, cfg)) {
            Api api = new Api(port).login();
            assertTrue(api.post("/api/macros/add", "type", "node", "name", "greet", "command", "hello macro").success());
            assertTrue(api.post("/api/macros/add", "type", "node", "name", "bye", "command", "bye").success());
            // An empty macro command is refused with 400.
            assertEquals(400, api.post("/api/macros/add", "type", "node", "name", "empty", "command", "").status());
            assertTrue(Harness.waitFor(() -> has(api, "node", "a", "A undefined"), 20000));
            // target names the bot whose stdin receives the macro's command, which then shows up
            // as 'IN hello macro'.
            assertTrue(api.post("/api/macros/run", "type", "node", "name", "greet", "target", "a").success());
            assertTrue(Harness.waitFor(() -> has(api, "node", "a", "IN hello macro"), 10000));
            assertTrue(api.post("/api/macros/remove", "type", "node", "name", "bye").success());
        }
        // Started again on the same folder and port with a null config, the dashboard must still
        // list only the greet macro.
        try (Harness h = Harness.start(dir, null)) {
            Api api = new Api(port).login();
            var macros = api.get("/api/macros", "type", "node").array();
            assertEquals(1, macros.size());
            assertEquals("hello macro", macros.get(0).getAsJsonObject().get("command").getAsString());
            // A new Api has no cookie, so the same request is answered with 401.
            assertEquals(401, new Api(port).get("/api/macros", "type", "node").status());
        }
    }

    private static Api.Reply install(Api api, String type, String name) {
        // Wraps checked exceptions so the call can run inside CompletableFuture.supplyAsync, which
        // accepts no throwing supplier.
        try { return api.post("/api/bots/action", "type", type, "name", name, "action", "install"); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static boolean has(Api api, String type, String name, String text) {
        // Any failure counts as false, so waitFor keeps polling while the bot is not listed yet or
        // the request fails.
        try { return console(api, type, name).contains(text); } catch (Exception e) { return false; }
    }

    private static String mcConsole(Api api, String name) {
        // Returns an empty string on failure, for the same reason as has.
        try { return api.get("/api/mc/console", "name", name).get("lines").toString(); } catch (Exception e) { return ""; }
    }

    private static String uncheckedState(Api api) {
        // Fixed to Node bot a; it returns an empty string on failure, so it can be used inside
        // waitFor lambdas.
        try { return state(api, "node", "a"); } catch (Exception e) { return ""; }
    }

}
