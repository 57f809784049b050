/*
 * Integration tests that drive a Minecraft server job through a Harness on a stub server jar. Each
 * test builds a YAML config in a temp dir and starts the wrapper. It then polls the server's log
 * and state with Harness.waitFor, through console commands or direct calls on the
 * MinecraftServerManager. The tests cover start, command sending, stop, kill, restart, crash
 * recovery and the crash-loop limit, plus a missing jar and RCON with a valid or a blank password.
 */
package dev.spider.pterowrapper.minecraft;

import dev.spider.pterowrapper.Harness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Minecraft server jobs on the stand-in server jar (stubs/minecraft-server). */
class MinecraftServerTest {

    /**
     * This relative path resolves against the test's working directory, so the stub module must
     * already be built.
     */
    static final File STUB_JAR = new File("../stubs/minecraft-server/target/minecraft-server.jar");

    @TempDir
    File dir;

    /** A config with one server on the stand-in jar; {@code rcon} is the entry's RCON part. */
    private String config(String rcon) throws Exception {
        // Copies the stub jar into mc before building the config. The port is picked at random
        // from 25600 to 25899 to make clashes between runs less likely. Because rcon is spliced
        // inside the flow map, it must be empty or begin with a comma.
        new File(dir, "mc").mkdirs();
        Files.copy(STUB_JAR.toPath(), new File(dir, "mc/server.jar").toPath());
        return Harness.config("""
                minecraft:
                  restart-delay-seconds: 0
                  max-restarts: 1
                  servers:
                    - {name: survival, jar-file: server.jar, working-directory: mc, port: "%d", jvm-args: "-Xmx64M", stop-timeout-seconds: 10 %s}
                """.formatted(25600 + (int) (Math.random() * 300), rcon));
    }

    private static boolean state(MinecraftServerManager mc, MinecraftServerManager.ServerState s) {
        return mc.getState() == s;
    }

    @Test
    void serverStartsTakesCommandsStopsKillsRestartsAndRecoversFromACrash() throws Exception {
        // config("") adds no RCON settings, so commands reach the server through its stdin.
        try (Harness h = Harness.start(dir, config(""))) {
            MinecraftServerManager mc = h.wrapper.getMinecraftManager("survival");
            assertTrue(h.commandAndWait("mc start", "Starting survival", 5000));
            assertTrue(Harness.waitFor(() -> logHas(h, "Done ("), 20000));
            assertTrue(new File(dir, "mc/eula.txt").isFile());
            assertTrue(logHas(h, "Starting Minecraft server on *:" + mc.getEntry().port));
            assertTrue(h.commandAndWait("mc send list", "[MC] Sent: list", 5000));
            assertTrue(Harness.waitFor(() -> logHas(h, "There are 0 of a max of 20 players online"), 5000));
            assertTrue(h.commandAndWait("mc status", "State: RUNNING", 5000));

            assertTrue(h.commandAndWait("mc stop", "Stopping survival", 5000));
            assertTrue(Harness.waitFor(() -> state(mc, MinecraftServerManager.ServerState.STOPPED), 15000));
            assertTrue(Harness.waitFor(() -> logHas(h, "Stopping the server"), 5000));

            // From here on, the test calls the manager directly instead of using console commands.
            mc.start();
            assertTrue(Harness.waitFor(() -> state(mc, MinecraftServerManager.ServerState.RUNNING), 15000));
            mc.kill();
            assertTrue(Harness.waitFor(() -> state(mc, MinecraftServerManager.ServerState.STOPPED), 10000));
            assertTrue(Harness.waitFor(() -> logHas(h, "Minecraft server killed."), 10000));

            mc.restart();
            assertTrue(Harness.waitFor(() -> state(mc, MinecraftServerManager.ServerState.RUNNING), 15000));

            // Killed from outside: a crash, restarted (max-restarts: 1); a stop then waits for the relaunched server.
            int crashed = mc.getPid();
            new ProcessBuilder("kill", "-9", String.valueOf(crashed)).start().waitFor();
            assertTrue(Harness.waitFor(() -> mc.getPid() > 0 && mc.getPid() != crashed, 15000));
            // The count is taken before stopping, so the next check looks for exactly one new
            // normal exit.
            int exits = count(h, "Minecraft server exited normally.");
            mc.stop();
            assertTrue(Harness.waitFor(() -> count(h, "Minecraft server exited normally.") == exits + 1, 15000));
            // A second crash within the window is over the limit.
            mc.start();
            assertTrue(Harness.waitFor(() -> mc.getPid() > 0, 15000));
            new ProcessBuilder("kill", "-9", String.valueOf(mc.getPid())).start().waitFor();
            assertTrue(Harness.waitFor(() -> logHas(h, "Crash loop detected!"), 15000));
            // max-restarts is 1, so the second crash is not restarted. The total stays at 1 and
            // the server is left STOPPED.
            assertEquals(1, mc.getTotalRestarts());
            assertEquals(MinecraftServerManager.ServerState.STOPPED, mc.getState());
        }
    }

    @Test
    void missingJarIsReportedAndNothingStarts() throws Exception {
        // The config must be built first because config() copies the jar, which is then deleted.
        String cfg = config("");
        Files.delete(new File(dir, "mc/server.jar").toPath());
        try (Harness h = Harness.start(dir, cfg)) {
            MinecraftServerManager mc = h.wrapper.getMinecraftManager("survival");
            mc.start();
            assertTrue(Harness.waitFor(() -> logHas(h, "Minecraft server JAR not found"), 5000));
            assertTrue(Harness.waitFor(() -> state(mc, MinecraftServerManager.ServerState.STOPPED), 5000));
        }
    }

    @Test
    void rconCarriesCommands() throws Exception {
        // This range, 26000 to 26499, does not overlap the game-port range, so the two ports
        // cannot collide.
        int rconPort = 26000 + (int) (Math.random() * 500);
        try (Harness h = Harness.start(dir, config(", rcon-enabled: true, rcon-port: \"" + rconPort + "\", rcon-password: pw"))) {
            MinecraftServerManager mc = h.wrapper.getMinecraftManager("survival");
            mc.start();
            assertTrue(Harness.waitFor(() -> logHas(h, "Done ("), 20000));
            Properties props = new Properties();
            // The wrapper writes the RCON settings into server.properties before launch, and the
            // test reads them back.
            try (var in = Files.newInputStream(new File(dir, "mc/server.properties").toPath())) { props.load(in); }
            assertEquals("true", props.getProperty("enable-rcon"));
            assertEquals(String.valueOf(rconPort), props.getProperty("rcon.port"));
            assertEquals("pw", props.getProperty("rcon.password"));

            MinecraftServerManager.CommandResult r = mc.executeCommand("list");
            assertTrue(r.viaRcon());
            // With no players online, the stub's reply ends in ": " with nothing after it.
            assertEquals("There are 0 of a max of 20 players online: ", r.output());
        }
    }

    @Test
    void blankRconPasswordIsRefusedAndCommandsFallBackToStdin() throws Exception {
        // An empty RCON password makes the wrapper refuse RCON. executeCommand still reports
        // success, but through stdin, so viaRcon is false and there is no output.
        try (Harness h = Harness.start(dir, config(", rcon-enabled: true, rcon-password: \"\""))) {
            MinecraftServerManager mc = h.wrapper.getMinecraftManager("survival");
            mc.start();
            assertTrue(Harness.waitFor(() -> logHas(h, "Done ("), 20000));
            assertTrue(logHas(h, "RCON is enabled but no password is set"));
            MinecraftServerManager.CommandResult r = mc.executeCommand("list");
            assertTrue(r.success());
            assertFalse(r.viaRcon());
            assertNull(r.output());
            // A player action still tries RCON and reports this message when the connection fails.
            assertEquals("RCON connection failed \u2014 the command may not have applied. Check this server's RCON settings.",
                    mc.getPlayerManager().op("Alice").message());
        }
    }

    private static int count(Harness h, String text) {
        // Pattern.quote stops "." from acting as a regex symbol. A limit of -1 keeps trailing
        // empty pieces, so a match at the very end still counts: "a X b X" splits into three
        // pieces, giving 2.
        return h.log("mc-survival").split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private static boolean logHas(Harness h, String text) {
        // Errors, such as the log not existing yet, return false, so waitFor keeps polling instead
        // of failing.
        try { return h.log("mc-survival").contains(text); } catch (Exception e) { return false; }
    }

}
