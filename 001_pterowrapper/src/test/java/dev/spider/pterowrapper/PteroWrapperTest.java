/*
 * End-to-end tests that start PteroWrapper through Harness on a temporary data folder, type
 * console commands, and check printed replies, files under logs/, manager state and HTTP posts.
 * Each test writes its config.yml and any bot scripts before calling Harness.start, because the
 * harness launches the wrapper at once and waits for its startup banner. Most configs come from
 * Harness.config, so the dashboard is off. Bot tests run real Node.js and Python processes.
 * Because those processes are asynchronous, checks poll with timeouts instead of asserting
 * immediately.
 */
package dev.spider.pterowrapper;

import com.sun.net.httpserver.HttpServer;

import dev.spider.pterowrapper.node.NodeProcessManager;
import dev.spider.pterowrapper.python.PythonProcessManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PteroWrapperTest {

    /**
     * JUnit gives each test a fresh temporary directory and deletes it afterwards.
     */
    @TempDir
    File dir;

    /**
     * Creates missing parent folders first so scripts can go into nested paths such as bots/alpha
     * before the wrapper starts.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    @Test
    void firstStartWritesDefaultsAndReadsTheConsole() throws Exception {
        // A subfolder that does not exist yet, so the test sees the wrapper build its data folder
        // from nothing.
        File data = new File(dir, "data");
        // Null writes no config.yml, so the file checked next must have been created by the
        // wrapper.
        try (Harness h = Harness.start(data, null)) {
            assertTrue(new File(data, "config.yml").isFile());
            assertTrue(Files.readString(new File(data, "config.yml.reference").toPath()).contains("# "));
            for (String folder : List.of("bots", "logs", "runtime", "pterowrapper-plugins")) {
                assertTrue(new File(data, folder).isDirectory(), folder);
            }
            assertTrue(h.output().contains("PteroWrapper v1.1.0"));
            assertTrue(h.output().contains("WARNING: Dashboard is using the default password!"));

            // commandAndWait only searches output printed after the typed line, so each expected
            // text must come from that command's own reply.
            assertTrue(h.commandAndWait("help", "tunnel playit claim|status|unlink", 5000));
            assertTrue(h.commandAndWait("status", "[Node.js] No bots configured", 5000));
            assertTrue(h.commandAndWait("mc list", "[MC] No servers configured.", 5000));
            assertTrue(h.commandAndWait("tunnel list", "[Tunnel] No tunnels configured.", 5000));
            assertTrue(h.commandAndWait("node status ghost", "[Node] Bot not found: ghost", 5000));
            assertTrue(h.commandAndWait("dashboard restart", "[Dashboard] Restarted.", 5000));
            assertTrue(h.commandAndWait("reload", "Configuration reloaded", 5000));
            // Unknown input gets a reply naming the command in quotes; it is not silently ignored.
            assertTrue(h.commandAndWait("frobnicate", "Unknown command: 'frobnicate'", 5000));
        }
    }

    @Test
    void consoleListsConfiguredEntries() throws Exception {
        // Harness.config puts the dashboard switch first, so this YAML starts at top level once
        // the text block's common indent is stripped.
        String config = Harness.config("""
                node:
                  bots:
                    - {name: alpha, entry-file: bots/alpha/index.js}
                python:
                  bots:
                    - {name: beta, entry-file: bots/beta/main.py}
                minecraft:
                  servers:
                    - {name: survival, jar-file: server.jar, working-directory: mc}
                tunnels:
                  entries:
                    - {name: web, port: 8080, provider: cloudflared}
                """);
        try (Harness h = Harness.start(dir, config)) {
            // A configured entry that was never started reports STOPPED; the list joins name,
            // state and entry file with " | ".
            assertTrue(h.commandAndWait("node list", "[Node] alpha | STOPPED | bots/alpha/index.js", 5000));
            assertTrue(h.commandAndWait("py status beta", "[Python] beta | State: STOPPED", 5000));
            assertTrue(h.commandAndWait("mc status", "[MC] survival | State: STOPPED", 5000));
            assertTrue(h.commandAndWait("tunnel list", "[Tunnel] web | STOPPED | :8080 | cloudflared", 5000));
            // The combined status report uses its own layout, padded label and an arrow, unlike py
            // status.
            assertTrue(h.commandAndWait("status", "[Python]  beta → STOPPED", 5000));
        }
    }

    @Test
    void botsRunWithTheirEnvUnderSetsidAndStopAndRestart() throws Exception {
        // Printing both variables lets the log prove that the global env and the per-bot env were
        // merged; the interval keeps the process alive so it can be restarted.
        write(new File(dir, "bots/alpha/index.js"), """
                console.log('NODE ' + process.env.GLOBAL_VAR + ' ' + process.env.BOT_VAR);
                process.stdin.on('data', d => console.log('GOT ' + d.toString().trim()));
                setInterval(() => {}, 1000);
                """);
        // With a package.json present, the test expects the log to record a completed npm install.
        write(new File(dir, "bots/alpha/package.json"), "{\"name\":\"alpha\",\"version\":\"1.0.0\"}");
        // Prints True only when the process leads its own session (getsid equals its pid), which
        // is how the test checks it was started under setsid.
        write(new File(dir, "bots/beta/main.py"), """
                import os, time
                print('PY', os.environ.get('GLOBAL_VAR'), os.environ.get('BOT_VAR'), os.getsid(0) == os.getpid())
                while True: time.sleep(1)
                """);
        // Holds only a comment; the test still expects a .venv folder in the bot's directory
        // afterwards.
        write(new File(dir, "bots/beta/requirements.txt"), "# nothing to install\n");
        // Uses /usr/bin/node when that file exists, otherwise plain node resolved from PATH.
        String config = Harness.config("""
                env: {GLOBAL_VAR: g1}
                node:
                  node-executable: %s
                  bots:
                    - {name: alpha, entry-file: bots/alpha/index.js, auto-start: true, env: {BOT_VAR: n1}}
                python:
                  bots:
                    - {name: beta, entry-file: bots/beta/main.py, auto-start: true, env: {BOT_VAR: p1}}
                """.formatted(new File("/usr/bin/node").exists() ? "/usr/bin/node" : "node"));
        try (Harness h = Harness.start(dir, config)) {
            assertTrue(Harness.waitFor(() -> logHas(h, "node-alpha", "NODE g1 n1"), 30000), "node bot output");
            assertTrue(logHas(h, "node-alpha", "npm install completed successfully."));
            // Allows 60 s, twice the Node wait, since the bot's virtual environment is created
            // first.
            assertTrue(Harness.waitFor(() -> logHas(h, "py-beta", "PY g1 p1 True"), 60000), "python bot output");
            assertTrue(new File(dir, "bots/beta/.venv").isDirectory());

            NodeProcessManager node = h.wrapper.getNodeManager("alpha");
            // Keeping the old pid lets the check below prove a new process, as RUNNING alone was
            // already true before the restart.
            int firstPid = node.getPid();
            node.restart();
            assertTrue(Harness.waitFor(() -> node.getState() == NodeProcessManager.BotState.RUNNING
                    && node.getPid() != firstPid, 20000), "node restarted");

            // The console reply comes before the process exits, so the state is polled separately
            // afterwards.
            assertTrue(h.commandAndWait("py stop beta", "Stopping beta", 5000));
            PythonProcessManager py = h.wrapper.getPythonManager("beta");
            assertTrue(Harness.waitFor(() -> py.getState() == PythonProcessManager.BotState.STOPPED, 15000));
        }
    }

    @Test
    void crashingBotIsRestartedUntilTheCrashLoopLimit() throws Exception {
        // Exits with code 3 right after printing, so every start ends in a crash.
        write(new File(dir, "bots/crashy/index.js"), "console.log('boom'); process.exit(3);\n");
        // A zero delay makes restarts follow each other at once, so the limit of 3 is reached
        // quickly.
        String config = Harness.config("""
                node:
                  node-executable: /usr/bin/node
                  restart-delay-seconds: 0
                  max-restarts: 3
                  bots:
                    - {name: crashy, entry-file: bots/crashy/index.js, auto-start: true}
                """);
        try (Harness h = Harness.start(dir, config)) {
            assertTrue(Harness.waitFor(() -> logHas(h, "node-crashy", "Crash loop detected!"), 30000));
            NodeProcessManager mgr = h.wrapper.getNodeManager("crashy");
            // Once the loop is detected the manager stays STOPPED, and its restart counter equals
            // the configured limit.
            assertEquals(NodeProcessManager.BotState.STOPPED, mgr.getState());
            assertEquals(3, mgr.getTotalRestarts());
        }
    }

    @Test
    void webhookPostsOneEmbedPerEventAndSkipsSwitchedOffEvents() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back below and written into the
        // webhook URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", ex -> {
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends a 204 with no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        receiver.start();
        write(new File(dir, "bots/w/index.js"), "setInterval(() => {}, 1000);\n");
        // Exits with code 1 after 1.5 s; auto-restart is off, so it crashes only once.
        write(new File(dir, "bots/c/index.js"), "setTimeout(() => process.exit(1), 1500);\n");
        String config = Harness.config("""
                discord:
                  webhook:
                    enabled: true
                    url: http://127.0.0.1:%d/hook
                    events: {bot-stop: false}
                node:
                  node-executable: /usr/bin/node
                  auto-restart: false
                  bots:
                    - {name: w, entry-file: bots/w/index.js, auto-start: true}
                    - {name: c, entry-file: bots/c/index.js, auto-start: true}
                """.formatted(receiver.getAddress().getPort()));
        try (Harness h = Harness.start(dir, config)) {
            // The third post is awaited before w is stopped, so the later count can only grow from
            // the switched-off event.
            assertTrue(Harness.waitFor(() -> posts.size() >= 3, 20000));
            h.wrapper.getNodeManager("w").stop();
            // The pause leaves time for a stop post to arrive; the count staying at 3 and no
            // "stopped" text show bot-stop was skipped.
            PteroWrapper.sleep(1500);
            assertEquals(3, posts.size(), posts.toString());
            String all = String.join("\n", posts);
            // Each post is a JSON body carrying an embeds array.
            assertTrue(posts.get(0).contains("\"embeds\"") && all.contains("Node bot [w] started"));
            assertTrue(all.contains("Node bot [c] crashed! Exit code: 1"));
            assertFalse(all.contains("stopped"));
        } finally {
            // Runs even if the harness fails to start, so the receiver never outlives the test.
            receiver.stop(0);
        }
    }

    @Test
    void enabledDiscordBotWithoutThePluginJarSaysSo() throws Exception {
        // Enables the bot with a token and guild id but puts no plugin jar in the data folder.
        String config = Harness.config("""
                discord:
                  bot: {enabled: true, token: abc, guild-id: "123"}
                """);
        try (Harness h = Harness.start(dir, config)) {
            assertTrue(Harness.waitFor(() -> h.output().contains("the Discord plugin isn't installed"), 10000));
            assertEquals(null, h.wrapper.getDiscordBot());
        }
    }

    /**
     * Any exception counts as false, so this can be polled inside waitFor.
     */
    private static boolean logHas(Harness h, String log, String text) {
        try { return h.log(log).contains(text); } catch (Exception e) { return false; }
    }
}
