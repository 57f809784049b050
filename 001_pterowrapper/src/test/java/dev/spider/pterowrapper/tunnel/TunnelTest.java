/*
 * Integration tests for cloudflared and ngrok tunnels on stub binaries. install copies a stub to
 * the path its downloader checks first, and each test then starts a Harness with a tunnel config.
 * The tests check URLs, console output, stop, restart, recovery after an outside kill, an ngrok
 * failure without an authtoken, and the automatic dashboard tunnel.
 */
package dev.spider.pterowrapper.tunnel;

import dev.spider.pterowrapper.Harness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tunnel jobs on the stand-in cloudflared and ngrok binaries (stubs/bin). */
class TunnelTest {

    @TempDir
    File dir;

    /** Puts the stand-in binary where its downloader looks first. */
    private void install(String name) throws Exception {
        // The path is runtime/<name>/<name> inside the temp dir, and the stub is copied from the
        // sibling stubs/bin directory.
        File target = new File(dir, "runtime/" + name + "/" + name);
        target.getParentFile().mkdirs();
        Files.copy(new File("../stubs/bin/" + name).toPath(), target.toPath());
        target.setExecutable(true);
    }

    private static boolean up(TunnelInstance t) {
        return t.getState() == TunnelInstance.State.RUNNING && t.getPublicUrl() != null;
    }

    @Test
    void tunnelsComeUpWithTheirUrlsStopRestartAndRecoverFromADeadProcess() throws Exception {
        install("cloudflared");
        install("ngrok");
        // A restart delay of 0 lets recovery happen quickly. quick uses a trycloudflare URL, while
        // named has a token and hostname, so its URL is that hostname.
        String config = Harness.config("""
                tunnels:
                  restart-delay-seconds: 0
                  health-check-interval-seconds: 0
                  entries:
                    - {name: quick, port: 8080, provider: cloudflared, auto-start: true}
                    - {name: named, port: 8081, provider: cloudflared, token: tok, hostname: mc.example.org, auto-start: true}
                    - {name: grok, port: 8082, provider: ngrok, protocol: http, authtoken: abc, auto-start: true}
                """);
        try (Harness h = Harness.start(dir, config)) {
            TunnelManager tm = h.wrapper.getTunnelManager();
            TunnelInstance quick = tm.getTunnel("quick"), named = tm.getTunnel("named"), grok = tm.getTunnel("grok");
            assertTrue(Harness.waitFor(() -> up(quick) && up(named) && up(grok), 20000));
            assertTrue(quick.getPublicUrl().matches("https://quick-[0-9a-f]+\\.trycloudflare\\.com"), quick.getPublicUrl());
            assertEquals("https://mc.example.org", named.getPublicUrl());
            assertTrue(grok.getPublicUrl().endsWith(".ngrok-free.app"), grok.getPublicUrl());
            assertTrue(h.commandAndWait("tunnel list", "grok | RUNNING | :8082 | ngrok → https://", 5000));
            assertTrue(h.commandAndWait("status", "named → RUNNING (:8081) → https://mc.example.org", 5000));

            assertTrue(h.commandAndWait("tunnel stop grok", "Stopping grok", 5000));
            assertTrue(Harness.waitFor(() -> grok.getState() == TunnelInstance.State.STOPPED, 5000));
            String before = quick.getPublicUrl();
            assertTrue(h.commandAndWait("tunnel restart quick", "Restarting quick", 5000));
            // The wait passes only on a new URL, which shows that the restart launched a new quick
            // tunnel.
            assertTrue(Harness.waitFor(() -> up(quick) && !before.equals(quick.getPublicUrl()), 15000));

            // process is read directly because this test shares the tunnel package.
            long pid = quick.process.pid();
            new ProcessBuilder("kill", "-9", String.valueOf(pid)).start().waitFor();
            assertTrue(Harness.waitFor(() -> up(quick) && quick.process.pid() != pid, 15000));
            // Only the recovery after the outside kill adds to the count: the restart asked for by
            // command does not.
            assertEquals(1, quick.getTotalRestarts());
        }
    }

    @Test
    void ngrokWithoutAnAuthtokenFails() throws Exception {
        install("ngrok");
        String config = Harness.config("""
                tunnels:
                  auto-restart: false
                  entries:
                    - {name: grok, port: 8082, provider: ngrok, protocol: tcp, auto-start: true}
                """);
        try (Harness h = Harness.start(dir, config)) {
            TunnelInstance grok = h.wrapper.getTunnelManager().getTunnel("grok");
            // The stub prints "authentication failed" when ngrok runs with no authtoken. Since
            // auto-restart is off, the tunnel stays STOPPED.
            assertTrue(Harness.waitFor(() -> h.log("tunnel-grok").contains("authentication failed"), 10000));
            assertTrue(Harness.waitFor(() -> grok.getState() == TunnelInstance.State.STOPPED, 5000));
        }
    }

    @Test
    void dashboardIsExposedThroughAQuickTunnelWhenNoTunnelIsConfigured() throws Exception {
        install("cloudflared");
        int port = dev.spider.pterowrapper.web.Api.freePort();
        // With the dashboard enabled and no tunnels section, the wrapper adds an auto-dashboard
        // quick tunnel on the dashboard's port.
        String config = "dashboard: {enabled: true, port: " + port + ", bind-address: 127.0.0.1}\n";
        try (Harness h = Harness.start(dir, config)) {
            assertTrue(Harness.waitFor(() -> {
                TunnelInstance t = h.wrapper.getTunnelManager().getTunnel("auto-dashboard");
                return t != null && up(t) && t.getPort() == port;
            }, 15000));
        }
    }
}
