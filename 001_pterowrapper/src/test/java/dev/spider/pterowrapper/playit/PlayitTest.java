package dev.spider.pterowrapper.playit;

import dev.spider.pterowrapper.Harness;
import dev.spider.pterowrapper.tunnel.PlayitTunnelInstance;
import dev.spider.pterowrapper.tunnel.TunnelInstance;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayitTest {

    @TempDir
    File dir;

    /** A config with one playit tunnel, and a stand-in agent binary where PlayitDownloader finds it. */
    private String setUp(String secret, String tunnelId) throws Exception {
        // Placed at runtime/playit/playitd, where PlayitDownloader finds it. exec replaces the
        // shell with sleep, so the logged PID stays alive until killed.
        File agent = new File(dir, "runtime/playit/playitd");
        agent.getParentFile().mkdirs();
        Files.writeString(agent.toPath(), "#!/bin/sh\necho agent running\nexec sleep 600\n");
        agent.setExecutable(true);
        return Harness.config("""
                playit: {secret-key: "%s"}
                tunnels:
                  auto-restart: false
                  entries:
                    - {name: mcp, port: 25565, provider: playit, playit-type: minecraft-java, playit-tunnel-id: "%s"}
                """.formatted(secret, tunnelId));
    }

    private static boolean running(TunnelInstance t) {
        return t.getState() == TunnelInstance.State.RUNNING;
    }

    @Test
    void consoleClaimLinksTheAccountAndUnlinkUndoesIt() throws Exception {
        // An empty key and tunnel id start the wrapper unlinked.
        try (FakePlayit playit = new FakePlayit(); Harness h = Harness.start(dir, setUp("", ""))) {
            playit.attach(h.wrapper);
            assertTrue(h.commandAndWait("tunnel playit status", "Not linked.", 5000));
            // The fake accepts the claim on its third poll, which ends in "Account linked".
            assertTrue(h.commandAndWait("tunnel playit claim", "https://playit.gg/claim/", 5000));
            assertTrue(Harness.waitFor(() -> h.output().contains("[playit] Account linked."), 15000));
            assertEquals(FakePlayit.SECRET, h.wrapper.getConfig().getPlayitSecretKey());
            // The secret received from the claim exchange is written back to config.yml.
            assertTrue(Files.readString(new File(dir, "config.yml").toPath()).contains(FakePlayit.SECRET));
            assertTrue(h.commandAndWait("tunnel playit status", "LINKED", 5000));

            TunnelInstance t = h.wrapper.getTunnelManager().getTunnel("mcp");
            assertTrue(h.commandAndWait("tunnel start mcp", "Starting mcp", 5000));
            assertTrue(Harness.waitFor(() -> running(t), 15000));
            String id = ((PlayitTunnelInstance) t).getPlayitTunnelId();
            // Port 40001 comes from the fake's first created tunnel.
            assertEquals("mcp.at.ply.gg:40001", t.getPublicUrl());
            assertTrue(Files.readString(new File(dir, "config.yml").toPath()).contains(id));
            assertTrue(h.commandAndWait("tunnel list", "mcp | RUNNING | :25565 | playit → mcp.at.ply.gg:40001", 5000));

            assertTrue(h.commandAndWait("tunnel playit unlink", "Account unlinked.", 10000));
            // Unlinking deleted the one remote tunnel, stopped it and cleared the key.
            assertEquals(java.util.List.of(id), playit.deleted);
            assertEquals(TunnelInstance.State.STOPPED, t.getState());
            assertEquals("", h.wrapper.getConfig().getPlayitSecretKey());
        }
    }

    @Test
    void rejectedClaimEndsRejectedAndStoresNoKey() throws Exception {
        try (FakePlayit playit = new FakePlayit(); Harness h = Harness.start(dir, setUp("", ""))) {
            playit.attach(h.wrapper);
            // The outcome is set before start so that the third poll already sees the rejection.
            playit.claimOutcome = "UserRejected";
            PlayitClaimSession session = new PlayitClaimSession(h.wrapper);
            session.start();
            assertTrue(Harness.waitFor(() -> session.getStatus() == PlayitClaimSession.Status.REJECTED, 15000));
            assertEquals("", h.wrapper.getConfig().getPlayitSecretKey());
        }
    }

    @Test
    void tunnelRecreatesAStaleIdReleasesTheAgentOnStopAndIsDeletedRemotely() throws Exception {
        // "gone" is not in the fake's tunnels map, so starting must create a new tunnel with a
        // different id.
        try (FakePlayit playit = new FakePlayit(); Harness h = Harness.start(dir, setUp(FakePlayit.SECRET, "gone"))) {
            playit.attach(h.wrapper);
            PlayitAgent agent = h.wrapper.getTunnelManager().getPlayitAgent();
            TunnelInstance t = h.wrapper.getTunnelManager().getTunnel("mcp");
            assertTrue(h.wrapper.getTunnelManager().startTunnel("mcp"));
            assertTrue(Harness.waitFor(() -> running(t), 15000));
            String id = ((PlayitTunnelInstance) t).getPlayitTunnelId();
            assertFalse(id.equals("gone"));
            assertEquals(PlayitAgent.State.RUNNING, agent.getState());

            h.wrapper.getTunnelManager().stopTunnel("mcp");
            // Stopping the only tunnel also stops the agent.
            assertEquals(PlayitAgent.State.STOPPED, agent.getState());

            assertTrue(h.wrapper.getTunnelManager().deleteTunnel("mcp"));
            assertTrue(Harness.waitFor(() -> playit.deleted.contains(id), 5000));
            assertFalse(Files.readString(new File(dir, "config.yml").toPath()).contains("mcp"));
        }
    }

    @Test
    void aKilledAgentIsStartedAgainAndTheTunnelComesBack() throws Exception {
        // The replacement keeps the two-space indent, so the new keys stay under tunnels: a
        // 1-second health check and no restart delay.
        String config = setUp(FakePlayit.SECRET, "").replace("auto-restart: false", "health-check-interval-seconds: 1\n  restart-delay-seconds: 0");
        try (FakePlayit playit = new FakePlayit(); Harness h = Harness.start(dir, config)) {
            playit.attach(h.wrapper);
            TunnelInstance t = h.wrapper.getTunnelManager().getTunnel("mcp");
            assertTrue(h.commandAndWait("tunnel start mcp", "Starting mcp", 5000));
            assertTrue(Harness.waitFor(() -> running(t), 15000));
            String first = agentPids(h).get(0);
            new ProcessBuilder("kill", "-9", first).start().waitFor();

            // Two "agent started" lines in the log mean the agent was started again after the
            // kill.
            assertTrue(Harness.waitFor(() -> agentPids(h).size() == 2 && running(t), 15000));
            assertTrue(h.log("tunnel-mcp").contains("playit agent process is not running"));
            // kill -0 sends no signal. An exit code of 0 only confirms that the second PID is
            // alive.
            assertTrue(new ProcessBuilder("kill", "-0", agentPids(h).get(1)).start().waitFor() == 0);
            assertTrue(h.commandAndWait("tunnel list", "mcp | RUNNING | :25565 | playit → mcp.at.ply.gg:40001", 5000));
        }
    }

    /** The PIDs of the agent processes started so far, from the agent's log. */
    private static java.util.List<String> agentPids(Harness h) {
        // Group 1 captures the PID digits, listed in the order they appear in the log.
        return java.util.regex.Pattern.compile("playit agent started \\(PID (\\d+)\\)").matcher(h.log("playit-agent"))
                .results().map(m -> m.group(1)).toList();
    }

    @Test
    void apiErrorStatusSurfacesAsTheTunnelsFailure() throws Exception {
        try (FakePlayit playit = new FakePlayit(); Harness h = Harness.start(dir, setUp(FakePlayit.SECRET, ""))) {
            playit.attach(h.wrapper);
            // Tunnel creation now fails, so starting the tunnel must log the error and return to
            // STOPPED with no URL.
            playit.createError = "TunnelLimitReached";
            TunnelInstance t = h.wrapper.getTunnelManager().getTunnel("mcp");
            h.wrapper.getTunnelManager().startTunnel("mcp");
            assertTrue(Harness.waitFor(() -> logHas(h, "Failed to set up playit tunnel", "TunnelLimitReached"), 15000));
            assertTrue(Harness.waitFor(() -> t.getState() == TunnelInstance.State.STOPPED, 5000));
            assertEquals(null, t.getPublicUrl());
        }
    }

    /**
     * Both strings must appear in the tunnel-mcp log. Read errors return false so that polling
     * goes on.
     */
    private static boolean logHas(Harness h, String a, String b) {
        try {
            String log = h.log("tunnel-mcp");
            return log.contains(a) && log.contains(b);
        } catch (Exception e) {
            return false;
        }
    }
}
