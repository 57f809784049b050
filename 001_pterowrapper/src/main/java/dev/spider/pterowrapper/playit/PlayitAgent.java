package dev.spider.pterowrapper.playit;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.log.LogManager;
import dev.spider.pterowrapper.util.Errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The one shared playit agent process that every playit tunnel rides on. The first
 * {@link #acquire()} starts it with the linked secret key; the last {@link #release()} stops it.
 */
public class PlayitAgent {

    public enum State { STOPPED, STARTING, RUNNING, FAILED }

    private final PteroWrapper wrapper;
    private final PlayitApiClient api = new PlayitApiClient();
    private final LogManager logManager;

    private volatile String binary;
    private volatile Process process;
    private volatile State state = State.STOPPED;
    private int holders = 0;

    private volatile String agentId;
    private volatile String agentIdSecret;

    public PlayitAgent(PteroWrapper wrapper) {
        this.wrapper = wrapper;
        this.logManager = new LogManager(new File(wrapper.getDataDir(), "logs"), "playit-agent");
    }

    public void setBinary(String path) {
        this.binary = path;
    }

    /** Takes a hold on the agent, starting its process if it isn't running; false if it can't be started. */
    public synchronized boolean acquire() {
        if (process == null || !process.isAlive()) {
            if (!startProcess()) return false;
        }
        holders++;
        return true;
    }

    /** Gives a hold back; the last holder's release stops the agent. */
    public synchronized void release() {
        if (holders > 0) holders--;
        if (holders == 0) stopProcess();
    }

    /** Stops the agent whatever the count. */
    public synchronized void shutdown() {
        holders = 0;
        stopProcess();
    }

    private boolean startProcess() {
        String bin = binary;
        if (bin == null || !new File(bin).exists()) {
            log("[ERROR] playit agent binary not available.");
            state = State.FAILED;
            return false;
        }
        String secret = wrapper.getConfig().getPlayitSecretKey();
        if (secret.isBlank()) {
            log("[ERROR] playit.gg account not linked — the agent needs its secret key.");
            state = State.FAILED;
            return false;
        }
        try {
            state = State.STARTING;
            ProcessBuilder pb = new ProcessBuilder(bin, "--secret", secret, "start");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            process = p;
            Thread reader = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) logManager.log("playitd", line);
                } catch (IOException ignored) {}
                int exit;
                try { exit = p.waitFor(); } catch (InterruptedException e) { return; }
                if (process == p && state != State.STOPPED) {
                    state = State.FAILED;
                    log("[WARN] playit agent exited with code " + exit);
                }
            }, "PteroWrapper-playit-agent");
            reader.setDaemon(true);
            reader.start();

            if (p.waitFor(1, TimeUnit.SECONDS)) {
                log("[ERROR] playit agent exited at once (code " + p.exitValue() + ").");
                state = State.FAILED;
                return false;
            }
            state = State.RUNNING;
            log("playit agent started (PID " + p.pid() + ").");
            return true;
        } catch (Exception e) {
            state = State.FAILED;
            log("[ERROR] Failed to start the playit agent: " + Errors.describe(e));
            return false;
        }
    }

    private void stopProcess() {
        Process p = process;
        state = State.STOPPED;
        if (p == null) return;
        process = null;
        if (p.isAlive()) {
            p.destroy();
            try {
                if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly();
            } catch (InterruptedException e) {
                p.destroyForcibly();
            }
            log("playit agent stopped.");
        }
    }

    public State getState() {
        Process p = process;
        if (state == State.RUNNING && (p == null || !p.isAlive())) return State.FAILED;
        return state;
    }

    public PlayitApiClient api() {
        return api;
    }

    /** The agent id from the run data, kept until the secret key changes. */
    public String getOrFetchAgentId() throws IOException, InterruptedException {
        String secret = wrapper.getConfig().getPlayitSecretKey();
        if (agentId != null && secret.equals(agentIdSecret)) return agentId;
        String id = api.agentRunData(secret).agentId();
        agentId = id;
        agentIdSecret = secret;
        return id;
    }

    /**
     * The current run data for the linked secret key. A tunnel (re)launching asks for it, so a
     * process that has died while tunnels still hold the agent is started again here.
     */
    public PlayitApiClient.AgentRunData fetchRunData() throws IOException, InterruptedException {
        synchronized (this) {
            if (holders > 0 && (process == null || !process.isAlive())) startProcess();
        }
        return api.agentRunData(wrapper.getConfig().getPlayitSecretKey());
    }

    private void log(String msg) {
        logManager.log("Agent", msg);
    }
}
