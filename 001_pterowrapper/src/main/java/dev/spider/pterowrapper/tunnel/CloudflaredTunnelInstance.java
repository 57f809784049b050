/*
 * Runs one cloudflared process per tunnel and watches its combined output for the point where the
 * public address is known. launch starts the process and hands its output lines to a daemon reader
 * thread. It then blocks in waitFor until the process ends and uses manualStop to choose between
 * STOPPED and FAILED. The reader reports readiness through onTunnelReady, either from a
 * quick-tunnel URL in the log or, for a configured hostname, from the first registered connection.
 * A token selects a named tunnel run; without one, a quick tunnel to the local port is requested.
 */
package dev.spider.pterowrapper.tunnel;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.util.Errors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Cloudflared quick/named tunnel instance using the {@code cloudflared} CLI.
 */
public class CloudflaredTunnelInstance extends TunnelInstance {

    private final String cfToken;
    /**
     * Package-private and not final, unlike the other fields, so it can be reassigned after
     * construction.
     */
    String cfBinary;
    private final String hostname;

    public CloudflaredTunnelInstance(PteroWrapper wrapper, String name, int port,
                                     String cfBinary, String cfToken, String hostname) {
        super(wrapper, name, port);
        this.cfBinary = cfBinary;
        this.cfToken = cfToken;
        this.hostname = hostname;
    }

    @Override
    protected void launch() {
        // A missing binary path fails the launch at once, without starting a process.
        if (cfBinary == null || cfBinary.isEmpty()) {
            log("[ERROR] cloudflared binary not set.");
            state = State.FAILED;
            handleFailure();
            return;
        }

        try {
            ProcessBuilder pb;
            if (cfToken != null && !cfToken.isBlank()) {
                pb = new ProcessBuilder(cfBinary, "tunnel", "--no-autoupdate", "run", "--token", cfToken);
            } else {
                pb = new ProcessBuilder(cfBinary, "tunnel", "--no-autoupdate",
                        "--url", "http://localhost:" + port);
            }
            // Merging stderr into stdout lets the single reader thread see every log line, and
            // those lines are where the URL and connection messages are matched.
            pb.redirectErrorStream(true);

            process = pb.start();
            startTime = System.currentTimeMillis();
            log("cloudflared process started (PID " + process.pid() + ")...");

            Thread reader = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        log(line);

                        if (publicUrl == null && line.contains(".trycloudflare.com")) {
                            String url = extractCfUrl(line);
                            if (url != null) onTunnelReady(url);
                        }

                        // For token runs with a hostname, the first "Registered tunnel connection"
                        // line counts as ready, and the URL is built from the hostname rather than
                        // read from the log.
                        if (publicUrl == null && !hostname.isBlank() &&
                                line.contains("Registered tunnel connection")) {
                            onTunnelReady("https://" + hostname);
                        }
                    }
                } catch (IOException ignored) {}
            }, "PteroWrapper-CF-Reader-" + name);
            reader.setDaemon(true);
            reader.start();

            int exitCode = process.waitFor();
            // Reset to -1 once the process has exited, so the start time no longer describes a
            // live process.
            startTime = -1;
            // manualStop tells a requested stop apart from an unexpected exit. Only the unexpected
            // exit clears publicUrl and goes through handleFailure.
            if (manualStop.get()) {
                state = State.STOPPED;
                return;
            }

            log("[WARN] cloudflared exited with code " + exitCode);
            state = State.FAILED;
            publicUrl = null;
            handleFailure();

        } catch (Exception e) {
            state = State.FAILED;
            log("[ERROR] cloudflared error: " + Errors.describe(e));
            handleFailure();
        }
    }

    private String extractCfUrl(String line) {
        int idx = line.indexOf("https://");
        if (idx < 0) return null;
        int end = line.indexOf(' ', idx);
        if (end < 0) end = line.length();
        String candidate = line.substring(idx, end).trim();
        if (candidate.contains("trycloudflare.com")) return candidate;
        return null;
    }

    @Override
    public String getProviderName() { return "cloudflared"; }

    public String getCfToken() { return cfToken; }
    public String getHostname() { return hostname; }
}
