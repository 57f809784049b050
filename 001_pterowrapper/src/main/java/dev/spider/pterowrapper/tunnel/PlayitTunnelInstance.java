/*
 * Manages one playit.gg tunnel for a local port through the playit agent obtained from the tunnel
 * manager. start acquires the agent at most once per instance, and stop releases it, with
 * agentHeld tracking which of the two happened last. launch reuses a stored tunnel ID if the
 * agent's run data still lists it; otherwise it creates a tunnel through the agent's API client
 * and calls persistTunnels. It then polls the run data once a second until the tunnel has an
 * assigned domain. The health thread checks the agent state and the tunnel's presence instead of
 * watching a process.
 */
package dev.spider.pterowrapper.tunnel;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.playit.PlayitAgent;
import dev.spider.pterowrapper.playit.PlayitApiClient;
import dev.spider.pterowrapper.util.Errors;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A playit.gg tunnel for one game server, backed by the linked playit.gg account.
 *
 * <p>Unlike the cloudflared/ngrok instances, this has no per-tunnel process — it
 * shares the single playit agent via {@link PlayitAgent#acquire()}/{@link PlayitAgent#release()}.</p>
 */
public class PlayitTunnelInstance extends TunnelInstance {

    /**
     * Defaults to "tcp" when the constructor receives null or a blank value.
     */
    private final String playitType;
    /**
     * Volatile because launch may replace the ID, while the health thread and getters read it.
     */
    private volatile String playitTunnelId;
    /**
     * Set while this instance holds an acquire on the shared agent. Repeated starts, such as a
     * restart after FAILED, do not acquire again, and stop releases only once.
     */
    private final AtomicBoolean agentHeld = new AtomicBoolean(false);

    public PlayitTunnelInstance(PteroWrapper wrapper, String name, int port,
                                String playitType, String playitTunnelId) {
        super(wrapper, name, port);
        this.playitType = playitType == null || playitType.isBlank() ? "tcp" : playitType;
        this.playitTunnelId = playitTunnelId == null ? "" : playitTunnelId;
    }

    @Override
    public String getProviderName() { return "playit"; }

    @Override
    public synchronized boolean start() {
        // An instance that is already running or starting goes straight to super.start, so the
        // agent is left untouched.
        if (state == State.RUNNING || state == State.STARTING) return super.start();

        PlayitAgent agent = wrapper.getTunnelManager().getPlayitAgent();
        if (agent == null) {
            log("[ERROR] playit agent unavailable.");
            return false;
        }
        // Only acquire the shared agent once per instance.
        if (agentHeld.compareAndSet(false, true)) {
            // If acquire fails, the flag is cleared so that a later start tries to acquire again.
            if (!agent.acquire()) {
                agentHeld.set(false);
                log("[ERROR] Failed to start the shared playit agent process.");
                return false;
            }
        }
        return super.start();
    }

    @Override
    public synchronized void stop() {
        // The tunnel is stopped first. The agent is released only if this instance actually held
        // it.
        super.stop();
        if (agentHeld.compareAndSet(true, false)) {
            PlayitAgent agent = wrapper.getTunnelManager().getPlayitAgent();
            if (agent != null) agent.release();
        }
    }

    @Override
    protected void launch() {
        // These two early failures set FAILED without calling handleFailure, unlike the exception
        // path below.
        String secret = wrapper.getConfig().getPlayitSecretKey();
        if (secret.isBlank()) {
            log("[ERROR] playit.gg account not linked. Link it from the dashboard's Settings tab.");
            state = State.FAILED;
            return;
        }
        PlayitAgent agent = wrapper.getTunnelManager().getPlayitAgent();
        if (agent == null) {
            log("[ERROR] playit agent unavailable.");
            state = State.FAILED;
            return;
        }

        startTime = System.currentTimeMillis();
        try {
            // A stored tunnel ID is only reused after confirming it still exists
            // on the currently-linked agent; otherwise a fresh one is created.
            if (!playitTunnelId.isBlank() && !existsOnCurrentAgent(agent)) {
                log("Stored playit tunnel is no longer on the linked agent (likely orphaned by a re-link) — recreating...");
                playitTunnelId = "";
            }

            if (playitTunnelId.isBlank()) {
                log("Creating playit.gg tunnel (type=" + playitType + ")...");
                String agentId = agent.getOrFetchAgentId();
                // Worked cases: "minecraft-java" gives tunnelType "minecraft-java" and portType
                // "tcp". "udp" gives null and "udp". Any unlisted type gives null and "tcp".
                String tunnelType = switch (playitType) {
                    case "minecraft-java", "minecraft-bedrock" -> playitType;
                    default -> null;
                };
                String portType = switch (playitType) {
                    case "minecraft-java" -> "tcp";
                    case "minecraft-bedrock" -> "udp";
                    case "tcp", "udp", "both" -> playitType;
                    default -> "tcp";
                };
                // The ID returned by createTunnel is stored in playitTunnelId before
                // persistTunnels is called.
                playitTunnelId = agent.api().createTunnel(secret, agentId, name, tunnelType, portType, port);
                wrapper.getTunnelManager().persistTunnels();
                log("Tunnel created (id=" + playitTunnelId + "). Waiting for playit to assign an address...");
            }

            pollForAddress(agent);
        } catch (Exception e) {
            // An exception thrown while a manual stop is in progress is recorded as STOPPED, not
            // as a failure.
            startTime = -1;
            if (manualStop.get()) {
                state = State.STOPPED;
                return;
            }
            state = State.FAILED;
            log("[ERROR] Failed to set up playit tunnel: " + Errors.describe(e));
            handleFailure();
        }
    }

    private boolean existsOnCurrentAgent(PlayitAgent agent) throws IOException, InterruptedException {
        PlayitApiClient.AgentRunData data = agent.fetchRunData();
        // A tunnel counts as present only on an exact ID match. Fetch errors are passed back to
        // the caller as exceptions.
        return data.tunnels().stream().anyMatch(t -> playitTunnelId.equals(t.id()));
    }

    private void pollForAddress(PlayitAgent agent) throws InterruptedException {
        // Makes up to 60 polls, 1 s apart, and checks manualStop before each one. A tunnel is
        // ready only once assignedDomain is non-blank, and onTunnelReady then receives
        // t.address().
        for (int i = 0; i < 60; i++) {
            if (manualStop.get()) {
                state = State.STOPPED;
                return;
            }
            try {
                PlayitApiClient.AgentRunData data = agent.fetchRunData();
                for (PlayitApiClient.RemoteTunnel t : data.tunnels()) {
                    if (playitTunnelId.equals(t.id()) && !t.assignedDomain().isBlank()) {
                        onTunnelReady(t.address());
                        return;
                    }
                }
            } catch (Exception e) {
                // Polling errors are only logged, but the attempt still counts toward the 60.
                log("[WARN] Error polling playit tunnel status: " + Errors.describe(e));
            }
            // An interrupt during this sleep leaves pollForAddress and is handled by the catch in
            // launch.
            Thread.sleep(1000);
        }
        // Running out of attempts is a failure only if no manual stop was requested meanwhile.
        if (!manualStop.get()) {
            state = State.FAILED;
            log("[ERROR] Timed out waiting for playit to assign an address.");
            handleFailure();
        }
    }

    /**
     * playit tunnels have no local process to monitor, so health means checking
     * that both the shared agent process and this tunnel are still alive in
     * playit's view.
     */
    @Override
    protected void startHealthCheck() {
        int intervalSec = wrapper.getConfig().getTunnelHealthCheckInterval();
        // An interval of zero or less turns health checking off altogether.
        if (intervalSec <= 0) return;

        Thread health = new Thread(() -> {
            while (!manualStop.get() && state == State.RUNNING) {
                try {
                    // Sleeping comes first, so the first check runs one full interval after start.
                    // The long multiply keeps large intervals from overflowing; 30 s becomes 30000
                    // ms.
                    Thread.sleep(intervalSec * 1000L);
                    // Checked again after the sleep, because the tunnel may have been stopped or
                    // may have failed while the thread slept.
                    if (manualStop.get() || state != State.RUNNING) break;

                    PlayitAgent agent = wrapper.getTunnelManager().getPlayitAgent();
                    if (agent == null || agent.getState() != PlayitAgent.State.RUNNING) {
                        log("[WARN] Health check: playit agent process is not running.");
                        state = State.FAILED;
                        publicUrl = null;
                        handleFailure();
                        break;
                    }

                    PlayitApiClient.AgentRunData data = agent.fetchRunData();
                    boolean stillThere = data.tunnels().stream()
                            .anyMatch(t -> playitTunnelId.equals(t.id()) && !t.disabled());
                    if (!stillThere) {
                        log("[WARN] Health check: tunnel no longer present (or disabled) in playit's data.");
                        state = State.FAILED;
                        publicUrl = null;
                        handleFailure();
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // Other errors, such as a failed run-data fetch, are only logged and the loop
                    // continues. A passing API error does not fail the tunnel.
                    log("[WARN] Health check failed: " + Errors.describe(e));
                }
            }
        }, "PteroWrapper-playit-health-" + name);
        startHealthThread(health);
    }

    public String getPlayitType() { return playitType; }
    public String getPlayitTunnelId() { return playitTunnelId; }
}
