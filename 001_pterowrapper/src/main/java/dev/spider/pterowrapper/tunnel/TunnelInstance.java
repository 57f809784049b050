/*
 * Runs one external tunnel process and keeps its lifecycle state. start() sets STARTING and runs
 * the subclass's launch() on a daemon thread. onTunnelReady() is the only place that sets RUNNING
 * and starts a health-check thread. That thread polls the process; if it has died without a manual
 * stop, it sets FAILED and calls handleFailure(), which either stops the tunnel after too many
 * crashes in a time window or schedules launch() again after a delay. stop() raises manualStop
 * before killing the process so that these background threads exit instead of treating the death
 * as a crash.
 */
package dev.spider.pterowrapper.tunnel;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.log.LogManager;

import java.io.File;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base class for a single tunnel binary instance.
 *
 * Lifecycle state machine:
 *   STOPPED → STARTING → RUNNING → STOPPING → STOPPED
 *                        RUNNING ↘ FAILED (process died)
 *
 * Health check: while RUNNING, a background thread periodically verifies
 * the process is still alive at the configured interval.
 * On unexpected stop → state becomes FAILED → auto-restart loop,
 * which stops the tunnel when a crash loop is detected.
 */
public abstract class TunnelInstance {

    public enum State { STOPPED, STARTING, RUNNING, STOPPING, FAILED }

    protected final PteroWrapper wrapper;
    protected final String       name;
    protected final int          port;

    /**
     * These fields are volatile because the launch, health and restart threads read and write them
     * without holding the instance lock.
     */
    protected volatile State   state     = State.STOPPED;
    protected volatile Process process;
    protected volatile String  publicUrl = null;
    protected volatile long    startTime = -1;
    protected volatile int     totalRestarts = 0;
    protected boolean          autoStart = false;

    /** set true to signal a manual stop so health check can distinguish from crash */
    protected final AtomicBoolean manualStop = new AtomicBoolean(false);

    /** timestamps of recent failures for crash-loop detection */
    protected final ArrayDeque<Long> crashTimes = new ArrayDeque<>();

    /** the health-check thread of the latest run; a new run's check ends the old one */
    private volatile Thread healthThread;
	
	protected final LogManager logManager;

    protected TunnelInstance(PteroWrapper wrapper, String name, int port) {
        this.wrapper = wrapper;
        this.name    = name;
        this.port    = port;
		// Each tunnel gets its own log stream under the data directory's logs folder, tagged with
		// "tunnel-" plus the tunnel name.
		this.logManager = new LogManager(new File(wrapper.getDataDir(), "logs"),  "tunnel-" + name);
    }
	
    public LogManager getLogManager() {
	return logManager;
    }
	

    // ─── Start / stop ───────────────────────────────────────────────────────

    public synchronized boolean start() {
        // A tunnel in STOPPED, STOPPING or FAILED may be started; a second start while starting or
        // running is refused.
        if (state == State.RUNNING || state == State.STARTING) {
            log("Tunnel is already " + (state == State.RUNNING ? "running." : "starting."));
            return false;
        }
        manualStop.set(false);
        state     = State.STARTING;
        publicUrl = null;
        // Clearing the crash history lets a manual start after a crash-loop shutdown begin
        // counting failures afresh.
        synchronized (crashTimes) { crashTimes.clear(); }

        // The method returns true once launch() is scheduled, not once the tunnel is reachable.
        Thread t = new Thread(this::launch, "PteroWrapper-Tunnel-" + name);
        t.setDaemon(true);
        t.start();
        return true;
    }

    public synchronized void stop() {
        if (state == State.STOPPED || state == State.STOPPING) {
            log("Tunnel is already stopped.");
            return;
        }
        // The flag is set before destroy() so the health thread, on seeing the dead process, exits
        // rather than calling handleFailure().
        manualStop.set(true);
        state     = State.STOPPING;
        publicUrl = null;
        if (process != null && process.isAlive()) {
            process.destroy();
            try {
                // The process gets a graceful termination request and up to 5 seconds to exit
                // before it is killed forcibly.
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException ignored) {
                process.destroyForcibly();
            }
        }
        state     = State.STOPPED;
        startTime = -1;
        log("Tunnel stopped.");
    }

    // ─── Hook called by launch() when URL is discovered ──────────────────────

    protected abstract void launch();

    protected void onTunnelReady(String url) {
        // The first URL wins; later calls do nothing until start(), stop() or a detected failure
        // resets publicUrl to null.
        if (this.publicUrl != null) return; // already have a URL
        this.publicUrl = url;
        this.state     = State.RUNNING;
        log("Tunnel READY → " + url + "  (localhost:" + port + " → " + url + ")");
        wrapper.log("╔═══════════════════════════════════════════════════════════╗");
        wrapper.log("║  🌐 Tunnel [" + name + "] is live!                        ");
        wrapper.log("║  " + url);
        wrapper.log("╚═══════════════════════════════════════════════════════════╝");

        // Start health check thread
        startHealthCheck();
    }

    // ─── Health check ────────────────────────────────────────────────────────

    /** Non-interactive background thread — checks process alive every N seconds */
    protected void startHealthCheck() {
        int intervalSec = wrapper.getConfig().getTunnelHealthCheckInterval();
        // With an interval of zero or less no health thread runs, so a dead process is never
        // detected and no auto-restart happens.
        if (intervalSec <= 0) return;

        Thread health = new Thread(() -> {
            while (!manualStop.get() && state == State.RUNNING) {
                // The thread sleeps before its first check. An interrupt, sent when a newer run
                // starts its own check, ends this thread.
                try { Thread.sleep(intervalSec * 1000L); } catch (InterruptedException e) { break; }
                // State is checked again after the sleep because stop() or a failure may have
                // happened while the thread slept.
                if (manualStop.get() || state != State.RUNNING) break;

                boolean alive = process != null && process.isAlive();
                if (!alive) {
                    if (!manualStop.get()) {
                        log("[WARN] Health check: process is no longer alive.");
                        state     = State.FAILED;
                        publicUrl = null;
                        handleFailure();
                    }
                    break;
                }
            }
        }, "PteroWrapper-Tunnel-Health-" + name);
        startHealthThread(health);
    }

    /** Starts a run's health-check thread, ending the previous run's. */
    protected void startHealthThread(Thread health) {
        health.setDaemon(true);
        Thread previous = healthThread;
        // Interrupting the previous thread keeps at most one live health check per instance after
        // a restart.
        if (previous != null) previous.interrupt();
        healthThread = health;
        health.start();
    }

    // ─── Failure handling + auto-restart ─────────────────────────────────────

    protected void handleFailure() {
        synchronized (this) {
            // Because stop() also locks the instance, a manual stop that has already begun makes
            // this failure path return without restarting.
            if (manualStop.get() || state == State.STOPPED) return;
            if (!wrapper.getConfig().isTunnelAutoRestart()) {
                state = State.STOPPED;
                return;
            }

            // Crash-loop detection
            long now       = System.currentTimeMillis();
            // The window is configured in seconds; for example, 60 becomes 60000 ms.
            int windowMs   = wrapper.getConfig().getTunnelCrashWindow() * 1000;
            int maxRestart = wrapper.getConfig().getTunnelMaxRestarts();

            synchronized (crashTimes) {
                crashTimes.addLast(now);
                // purge old entries
                while (!crashTimes.isEmpty() && (now - crashTimes.peekFirst()) > windowMs) {
                    crashTimes.pollFirst();
                }
                if (maxRestart > 0 && crashTimes.size() > maxRestart) {
                    state = State.STOPPED;
                    log("[ERROR] Crash loop detected! " + crashTimes.size() + " failures in " +
                        wrapper.getConfig().getTunnelCrashWindow() + "s. Use 'tunnel start " + name + "' to retry.");
                    return;
                }
            }

            int delay = wrapper.getConfig().getTunnelRestartDelay();
            totalRestarts++;
            log("Restarting tunnel in " + delay + "s... (restart #" + totalRestarts + ")");
            // STARTING makes start() refuse a concurrent manual start while the restart delay
            // runs.
            state = State.STARTING;
        }

        int delay = wrapper.getConfig().getTunnelRestartDelay();
        // The delay runs outside the lock so that stop() is not blocked while the restart waits.
        Thread restart = new Thread(() -> {
            try { Thread.sleep(delay * 1000L); } catch (InterruptedException ignored) {}
            // manualStop is checked after the wait so a stop() during the delay cancels the
            // relaunch; an interrupt only cuts the wait short.
            if (!manualStop.get()) launch();
        }, "PteroWrapper-Tunnel-AutoRestart-" + name);
        restart.setDaemon(true);
        restart.start();
    }

    // ─── Logging ─────────────────────────────────────────────────────────────

    protected void log(String msg) {
		logManager.log("Tunnel", msg);
    }

    // ─── Accessors ───────────────────────────────────────────────────────────

    public String  getName()        { return name; }
    public int     getPort()        { return port; }
    public State   getState()       { return state; }
    public String  getPublicUrl()   { return publicUrl; }
    public long    getStartTime()   { return startTime; }
    public int     getTotalRestarts(){ return totalRestarts; }
    public boolean isAutoStart()    { return autoStart; }
    public void    setAutoStart(boolean v) { this.autoStart = v; }

    public abstract String getProviderName();

    /**
     * Example: 3,725,000 ms gives s = 3725, then m = 62 and s = 5, then h = 1 and m = 2, so the
     * result is "1h 2m 5s".
     */
    public String getUptimeString() {
        if (startTime < 0) return "N/A";
        long ms = System.currentTimeMillis() - startTime;
        long s  = ms / 1000;
        if (s < 60)   return s + "s";
        long m = s / 60; s %= 60;
        if (m < 60)   return m + "m " + s + "s";
        long h = m / 60; m %= 60;
        return h + "h " + m + "m " + s + "s";
    }

    /**
     * Finds the first occurrence of the quoted key, then returns the text between the first pair
     * of double quotes after the following colon. For {"id": "abc"} with key id, the result is
     * abc. Escaped quotes are not handled, and null is returned if any of the delimiters is
     * missing.
     */
    protected static String extractJsonString(String json, String key) {
        String search = "\"" + key + "\"";
        int ki = json.indexOf(search);
        if (ki < 0) return null;
        int colon = json.indexOf(":", ki + search.length());
        if (colon < 0) return null;
        int q1 = json.indexOf("\"", colon + 1);
        if (q1 < 0) return null;
        int q2 = json.indexOf("\"", q1 + 1);
        if (q2 < 0) return null;
        return json.substring(q1 + 1, q2);
    }
}
