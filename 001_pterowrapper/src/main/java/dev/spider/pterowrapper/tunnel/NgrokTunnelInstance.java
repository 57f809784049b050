/*
 * Runs one ngrok process per tunnel, each with a config file that names this instance's apiPort as
 * the local web address. launch writes that config and builds the command from the protocol, the
 * port and the optional authtoken, region and hostname. It then starts two daemon threads: one
 * reads JSON log lines from the merged output, the other queries the local /api/tunnels endpoint
 * once a second. Either thread may call onTunnelReady, and both stop looking once publicUrl is
 * set. The launching thread blocks in waitFor and sets STOPPED or FAILED when the process exits.
 */
package dev.spider.pterowrapper.tunnel;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.util.Errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A per-server ngrok tunnel instance managed by PteroWrapper.
 *
 * <p>Each instance runs its own ngrok process with its own API port,
 * parses the JSON log output for the public URL, and also polls
 * ngrok's local API as a fallback.</p>
 */
public class NgrokTunnelInstance extends TunnelInstance {

    private final String protocol;
    private final String authtoken;
    private final String region;
    private final String hostname;
    private final int apiPort;
    /**
     * Package-private and not final, so it can be reassigned after construction.
     */
    String ngrokBinary;

    public NgrokTunnelInstance(PteroWrapper wrapper, String name, int port,
                               String protocol, String authtoken, String region,
                               String hostname, String ngrokBinary, int apiPort) {
        super(wrapper, name, port);
        this.protocol = protocol;
        this.authtoken = authtoken;
        this.region = region;
        // A null hostname becomes "", so the isBlank check in launch needs no null test.
        this.hostname = hostname == null ? "" : hostname;
        this.ngrokBinary = ngrokBinary;
        this.apiPort = apiPort;
    }

    @Override
    protected void launch() {
        if (ngrokBinary == null || ngrokBinary.isEmpty()) {
            log("[ERROR] ngrok binary not set.");
            state = State.FAILED;
            handleFailure();
            return;
        }

        try {
            // Write a per-instance ngrok config
            File cfgDir = new File(ngrokBinary).getParentFile();
            File cfgFile = new File(cfgDir, "ngrok-" + name + ".yml");
            String cfg = "version: \"2\"\nweb_addr: localhost:" + apiPort + "\n";
            // The file is rewritten on every launch, replacing whatever an earlier run left there.
            Files.writeString(cfgFile.toPath(), cfg);

            // Build start command
            List<String> cmd = new ArrayList<>();
            cmd.add(ngrokBinary);
            // The protocol value is passed straight through as the ngrok subcommand, followed by
            // the local port number.
            cmd.add(protocol);
            cmd.add(String.valueOf(port));
            cmd.add("--config=" + cfgFile.getAbsolutePath());
            // Logging JSON to stdout makes each output line a single JSON object, which the
            // reader's extractJsonString lookups rely on.
            cmd.add("--log");
            cmd.add("stdout");
            cmd.add("--log-format");
            cmd.add("json");

            if (authtoken != null && !authtoken.isBlank()) {
                cmd.add("--authtoken"); cmd.add(authtoken);
            }
            if (region != null && !region.isBlank()) {
                cmd.add("--region"); cmd.add(region);
            }
            if (!hostname.isBlank()) {
                String url = hostname.startsWith("http") ? hostname : "https://" + hostname;
                cmd.add("--url=" + url);
            }

            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true);
            process = pb.start();
            startTime = System.currentTimeMillis();
            log("ngrok process started (PID " + process.pid() + ")...");

            Thread reader = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // This branch accepts any "url" value that starts with http or tcp. Other
                        // values are ignored, so the reader keeps scanning later lines.
                        if (publicUrl == null && line.contains("\"url\"")) {
                            String tunnelUrl = extractJsonString(line, "url");
                            if (tunnelUrl != null && (tunnelUrl.startsWith("http") || tunnelUrl.startsWith("tcp"))) {
                                onTunnelReady(tunnelUrl);
                            }
                        }
                        // On "started tunnel" lines that carry an addr field, the url value is
                        // accepted without checking its scheme.
                        if (publicUrl == null && line.contains("\"addr\"") && line.contains("started tunnel")) {
                            String tunnelUrl = extractJsonString(line, "url");
                            if (tunnelUrl != null) {
                                onTunnelReady(tunnelUrl);
                            }
                        }
                        // Error fields are only logged. They change neither state nor publicUrl,
                        // so the exit of the process is what decides failure.
                        if (line.contains("\"err\"") || line.contains("\"error\"")) {
                            String err = extractJsonString(line, "err");
                            if (err == null) err = extractJsonString(line, "error");
                            if (err != null && !err.isBlank()) log("[ngrok] Error: " + err);
                        }
                    }
                } catch (IOException ignored) {}
            }, "PteroWrapper-Ngrok-Reader-" + name);
            reader.setDaemon(true);
            reader.start();

            // Also try to resolve the URL by querying ngrok's local API
            Thread apiPoller = new Thread(() -> {
                // At most 30 attempts are made. Each one sleeps 1 s before querying, and the loop
                // ends early once publicUrl is set or a manual stop is requested.
                for (int attempt = 0; attempt < 30 && publicUrl == null && !manualStop.get(); attempt++) {
                    try {
                        Thread.sleep(1000);
                        String tunnelUrl = pollNgrokApi();
                        if (tunnelUrl != null) {
                            onTunnelReady(tunnelUrl);
                            return;
                        }
                    } catch (InterruptedException ignored) { return; }
                }
            }, "PteroWrapper-Ngrok-ApiPoll-" + name);
            apiPoller.setDaemon(true);
            apiPoller.start();

            int exitCode = process.waitFor();
            // Reset to -1 after the process exits. A manual stop is recorded as STOPPED, and any
            // other exit clears publicUrl and goes through handleFailure.
            startTime = -1;
            if (manualStop.get()) {
                state = State.STOPPED;
                return;
            }

            log("[WARN] ngrok exited with code " + exitCode);
            state = State.FAILED;
            publicUrl = null;
            handleFailure();

        } catch (Exception e) {
            state = State.FAILED;
            log("[ERROR] ngrok error: " + Errors.describe(e));
            handleFailure();
        }
    }

    /**
     * Reads the local API with 2 s connect and read timeouts and returns the public_url value if
     * it starts with http or tcp. Any error is swallowed and gives null, so the poller simply
     * tries again on its next attempt; this covers the API not listening yet.
     */
    private String pollNgrokApi() {
        try {
            HttpURLConnection conn = (HttpURLConnection)
                    URI.create("http://127.0.0.1:" + apiPort + "/api/tunnels").toURL().openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            String body;
            try (InputStream is = conn.getInputStream()) {
                body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
            String url = extractJsonString(body, "public_url");
            if (url != null && (url.startsWith("http") || url.startsWith("tcp"))) return url;
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    public String getProviderName() { return "ngrok"; }

    public String getProtocol() { return protocol; }
    public String getAuthtoken() { return authtoken; }
    public String getRegion() { return region; }
    public String getHostname() { return hostname; }
    public int getApiPort() { return apiPort; }
}
