/*
 * Supervises one Node.js bot process. start() hands off to a launch thread that makes sure Node is
 * present, optionally runs npm install, then starts node (under setsid when found). That thread
 * blocks until node exits, while two daemon threads copy stdout and stderr into the bot's log. On
 * an exit nobody asked for, handleCrash records the time and either gives up after too many
 * crashes in the window or schedules a delayed relaunch on a new thread. stop() signals the
 * process, and a waiter thread escalates to a forced kill and releases stopLatch, which restart()
 * and shutdown() await. The state reference, manualStop flag and generation counter are shared by
 * all these threads; generation lets a stale launch or stop waiter see that a newer start happened
 * and leave state alone.
 */
package dev.spider.pterowrapper.node;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.log.LogManager;
import dev.spider.pterowrapper.util.Errors;
import dev.spider.pterowrapper.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages a single bot running as a Node.js process.
 * Handles: npm install, process launch, auto-restart, crash detection, I/O piping.
 */
public class NodeProcessManager {

    public enum BotState {
        STOPPED,    // Not running
        /**
         * STARTING also covers the delay before an auto-restart, so start() refuses while a
         * relaunch is pending and stop() treats the bot as live.
         */
        STARTING,   // Launching, or waiting to auto-restart
        RUNNING,    // Process running
        STOPPING,   // SIGTERM sent, waiting for exit
        CRASHED,    // Exited, waiting to restart/give up
        INSTALLING  // Running npm install
    }

    private final PteroWrapper wrapper;
    private final LogManager logManager;
    private final NodeDownloader downloader;

    private final String botName;
    private final String entryFilePath; // relative to dataDir, e.g. "bots/mybot/index.js"
    private final Map<String, String> botEnv; // bot-specific env vars

    /**
     * Holds the latest launched process; it is not cleared on exit, so readers check isAlive()
     * before use.
     */
    private volatile Process botProcess;
    private final AtomicReference<BotState> state = new AtomicReference<>(BotState.STOPPED);
    /**
     * A value of -1 means no run is active; getUptimeString reports "N/A" then.
     */
    private volatile long startTime = -1;
    private volatile int totalRestarts = 0;
    /**
     * Taken from Process.pid() cast to int; -1 when no process, and killProcessGroup skips any
     * value of 0 or less.
     */
    private volatile int pid = -1;

    /**
     * Pending delayed relaunch; stop() interrupts it so its sleep ends and nothing is launched.
     */
    private volatile Thread autoRestartThread;
    /**
     * Replaced by each stop() that gets past its early return and counted down once the process
     * exited or the waits ran out; restart() and shutdown() read it right after stop() returns.
     */
    private volatile CountDownLatch stopLatch;

    // Crash loop detection
    private final ArrayDeque<Long> crashTimes = new ArrayDeque<>();
    /**
     * Set by stop() and cleared by start(); every launch path checks it, so a stop wins over a
     * pending or in-progress launch.
     */
    private final AtomicBoolean manualStop = new AtomicBoolean(false);
    /**
     * Incremented once per start(); launch threads and stop waiters capture it and only change
     * state if it is still current, so an old process exiting after a fresh start cannot flip the
     * new run to STOPPED or CRASHED.
     */
    private final AtomicInteger generation = new AtomicInteger(0);

    public NodeProcessManager(PteroWrapper wrapper, String botName, String entryFilePath,
            Map<String, String> botEnv, NodeDownloader downloader) {
        this.wrapper = wrapper;
        this.botName = botName;
        this.entryFilePath = entryFilePath;
        this.botEnv = botEnv;
        // Each bot logs to its own file set under dataDir/logs, prefixed "node-" plus the bot
        // name.
        this.logManager = new LogManager(new File(wrapper.getDataDir(), "logs"), "node-" + botName);
        this.downloader = downloader;
    }

    // ── Public API ─────────────────────────────────────────────────────────

    /**
     * Get the bot-specific environment variables.
     */
    public Map<String, String> getBotEnv() {
        return botEnv;
    }

    /**
     * Start the bot. Runs npm install first if needed.
     */
    public synchronized void start() {
        // The check and the state change happen under the method's lock, so two concurrent calls
        // cannot both launch; only STOPPED and CRASHED get through.
        BotState current = state.get();
        if (current == BotState.RUNNING || current == BotState.STARTING || current == BotState.STOPPING
                || current == BotState.INSTALLING) {
            log("Bot is already " + (current == BotState.STOPPING ? "stopping."
                    : current == BotState.INSTALLING ? "installing dependencies." : "running."));
            return;
        }

        // Cleared before the launch thread exists, otherwise its first manualStop check would
        // abort the new run at once.
        manualStop.set(false);
        state.set(BotState.STARTING);
        log("Starting bot...");

        int myGen = generation.incrementAndGet();
        Thread t = new Thread(() -> launchBotWithInstall(myGen), "PteroWrapper-Node-Launch-" + botName);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Stop the bot gracefully.
     */
    public synchronized void stop() {
        BotState current = state.get();
        // On an already stopped bot, any latch a waiter still holds is released so restart() or
        // shutdown() do not sit out the full timeout.
        if (current == BotState.STOPPED || current == BotState.STOPPING) {
            log("Bot is already stopped.");
            CountDownLatch latch = stopLatch;
            if (latch != null && current == BotState.STOPPED) latch.countDown();
            return;
        }

        // Set before the restart thread is interrupted so both the sleeping relaunch and a running
        // launchBot see the stop.
        manualStop.set(true);
        state.set(BotState.STOPPING);
        log("Stopping bot...");

        Thread restartRef = autoRestartThread;
        if (restartRef != null) {
            restartRef.interrupt();
            autoRestartThread = null;
        }

        // Created before any countDown path so a caller reading stopLatch after this synchronized
        // method returns gets this stop's latch.
        stopLatch = new CountDownLatch(1);

        Process targetProcess = botProcess;
        int myGen = generation.get();
        if (targetProcess != null && targetProcess.isAlive()) {
            // Signals the whole process group first so child processes of node get SIGTERM too,
            // then destroy() targets node itself.
            killProcessGroup(pid);
            targetProcess.destroy();

            CountDownLatch latch = stopLatch;
            Thread t = new Thread(() -> {
                try {
                    // Waits 5 seconds, then forces a kill and waits 3 more; about 8 seconds in the
                    // worst case, inside the 12 seconds restart() and shutdown() allow.
                    if (!targetProcess.waitFor(5, TimeUnit.SECONDS)) {
                        log("[WARN] Bot did not exit after SIGTERM, sending SIGKILL...");
                        targetProcess.destroyForcibly();
                        targetProcess.waitFor(3, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ignored) {
                }
                // If start() ran while waiting, state, startTime and pid now belong to the new run
                // and are left alone.
                if (generation.get() == myGen) {
                    state.set(BotState.STOPPED);
                    startTime = -1;
                    pid = -1;
                }
                log("Bot stopped.");
                wrapper.getWebhookManager().send("bot-stop",
                        ":stop_button: Node bot [" + botName + "] stopped.", 0xE74C3C);
                latch.countDown();
            }, "PteroWrapper-Node-StopWaiter-" + botName);
            t.setDaemon(true);
            t.start();
        } else {
            // No live process, e.g. during the auto-restart delay, after a crash or while npm
            // install runs, so the bot is marked STOPPED at once; the launch thread's own
            // manualStop check then keeps node from starting.
            state.set(BotState.STOPPED);
            startTime = -1;
            pid = -1;
            log("Bot stopped.");
            wrapper.getWebhookManager().send("bot-stop",
                    ":stop_button: Node bot [" + botName + "] stopped.", 0xE74C3C);
            stopLatch.countDown();
        }
    }

    /**
     * Restart the bot.
     */
    public void restart() {
        // Runs stop, waits up to 12 seconds, then start on a separate thread; if the bot is still
        // STOPPING after the timeout, start() just logs and does not launch.
        log("Restarting bot...");
        new Thread(() -> {
            stop();
            // When stop() found the bot already STOPPED, this may be an earlier latch that is
            // already released, so the wait returns at once; null means no stop ever ran.
            CountDownLatch latch = stopLatch;
            if (latch != null)
                try {
                    if (!latch.await(12, TimeUnit.SECONDS)) {
                        log("[WARN] Timed out waiting for bot to stop during restart.");
                    }
                } catch (InterruptedException ignored) {
                    return;
                }
            start();
        }, "PteroWrapper-Node-Restart-" + botName).start();
    }

    /**
     * Send input to the bot's stdin.
     */
    public boolean sendStdin(String input) {
        // Returns false without a live process; otherwise writes the text plus a newline as UTF-8
        // and flushes so node reads it immediately.
        if (botProcess == null || !botProcess.isAlive())
            return false;
        try {
            OutputStream stdin = botProcess.getOutputStream();
            stdin.write((input + "\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            return true;
        } catch (IOException e) {
            log("[WARN] Failed to write to bot stdin: " + Errors.describe(e));
            return false;
        }
    }

    /**
     * Manually run npm install in the bot's directory.
     * Runs synchronously and returns true if successful.
     */
    public boolean installDeps() {
        // Synchronous path for manual installs; needs Node available and a package.json in the bot
        // folder.
        if (!downloader.ensureNodeInstalled(msg -> logManager.log("Downloader", msg))) {
            log("[ERROR] Cannot install: Node.js is not available.");
            return false;
        }

        File botDir = new File(wrapper.getDataDir(), getBotDir());
        File packageJson = new File(botDir, "package.json");
        if (!packageJson.exists()) {
            log("[WARN] No package.json found in " + botDir.getAbsolutePath());
            return false;
        }

        // npm install marks the bot INSTALLING; on its own it leaves the bot as it found it.
        BotState before = state.get();
        // The finally puts back the prior state only if the bot is still INSTALLING, so a state
        // another thread set meanwhile, such as STOPPED from stop(), is kept.
        try {
            return runNpmInstall(botDir);
        } finally {
            state.compareAndSet(BotState.INSTALLING, before);
        }
    }

    // ── Internal: Launch & Install ──────────────────────────────────────────

    private void launchBotWithInstall(int myGen) {
        try {
            // Catches a stop() that landed between start() and this thread getting to run.
            if (manualStop.get()) {
                state.set(BotState.STOPPED);
                return;
            }

            // Ensure Node.js is available
            if (!downloader.ensureNodeInstalled(msg -> logManager.log("Downloader", msg))) {
                state.set(BotState.STOPPED);
                log("[ERROR] Cannot start: Node.js is not available.");
                return;
            }

            // Auto-install deps if enabled and node_modules doesn't exist
            if (wrapper.getConfig().isNodeAutoInstallDeps()) {
                File botDir = new File(wrapper.getDataDir(), getBotDir());
                File nodeModules = new File(botDir, "node_modules");
                File packageJson = new File(botDir, "package.json");
                // Install runs only when package.json exists and node_modules is missing; any
                // existing node_modules folder skips it.
                if (packageJson.exists() && !nodeModules.exists()) {
                    if (!runNpmInstall(botDir)) {
                        state.set(BotState.STOPPED);
                        log("[ERROR] npm install failed. Bot not started.");
                        return;
                    }
                }
            }

            // Blocks this thread until node exits and any crash handling is scheduled.
            launchBot(myGen);
        } catch (Exception e) {
            state.set(BotState.STOPPED);
            log("[ERROR] Launch failed: " + Errors.describe(e));
        }
    }

    /**
     * Sets INSTALLING but never resets it; callers choose the next state. True only for exit code
     * 0.
     */
    boolean runNpmInstall(File workDir) {
        String npmBin = downloader.getNpmBinary();
        String nodeBin = downloader.getNodeBinary();
        if (npmBin == null) {
            log("[ERROR] npm binary not found.");
            return false;
        }

        log("Running npm install in " + workDir.getAbsolutePath() + "...");
        state.set(BotState.INSTALLING);
        wrapper.getWebhookManager().send("npm-install",
                ":package: Running npm install...", 0x9B59B6);

        try {
            // On Windows npm is run through cmd.exe /c; elsewhere npmBin is given to nodeBin as
            // the script to execute.
            String os = System.getProperty("os.name", "").toLowerCase();
            List<String> cmd;
            if (os.contains("win")) {
                cmd = Arrays.asList("cmd.exe", "/c", npmBin, "install");
            } else {
                cmd = Arrays.asList(nodeBin, npmBin, "install");
            }

            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(workDir);
            // Merging stderr lets one reader drain everything; an undrained pipe can fill and
            // block the child.
            pb.redirectErrorStream(true);

            // Prepend the node binary's directory to PATH for npm
            if (nodeBin != null) {
                // Puts node's folder first on PATH so scripts npm runs find this node, e.g.
                // "/opt/node/bin" + separator + the old PATH.
                String nodeBinDir = new File(nodeBin).getParent();
                Map<String, String> env = pb.environment();
                String currentPath = env.getOrDefault("PATH", "");
                env.put("PATH", nodeBinDir + File.pathSeparator + currentPath);
            }
            // Global variables go in first, then the bot's, so a bot value wins over a global one
            // with the same key, and both override inherited ones, PATH included.
            pb.environment().putAll(wrapper.getConfig().getGlobalEnvVars());
            pb.environment().putAll(botEnv);

            Process p = pb.start();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Output is read to EOF before waitFor, so it is logged live and the pipe never
                // fills.
                while ((line = br.readLine()) != null) {
                    logManager.log("npm", line);
                }
            }

            int exit = p.waitFor();
            if (exit == 0) {
                log("npm install completed successfully.");
                wrapper.getWebhookManager().send("npm-install",
                        ":white_check_mark: npm install completed.", 0x2ECC71);
                return true;
            } else {
                log("[ERROR] npm install exited with code " + exit);
                wrapper.getWebhookManager().send("npm-install",
                        ":x: npm install failed (exit code " + exit + ")", 0xE74C3C);
                return false;
            }
        } catch (Exception e) {
            log("[ERROR] npm install exception: " + Errors.describe(e));
            return false;
        }
    }

    // ── Internal: Launch ───────────────────────────────────────────────────

    private void launchBot(int myGen) {
        // Checked again because the auto-restart thread also enters here after its delay.
        if (manualStop.get()) {
            state.set(BotState.STOPPED);
            return;
        }

        String nodeBin = downloader.getNodeBinary();
        if (nodeBin == null) {
            log("[ERROR] Node binary path not found.");
            state.set(BotState.STOPPED);
            return;
        }

        // Resolve the entry file
        File entryFile = new File(wrapper.getDataDir(), entryFilePath);
        if (!entryFile.exists()) {
            log("[ERROR] Entry file not found: " + entryFile.getAbsolutePath());
            log("  Place your bot code in: " + entryFile.getAbsolutePath());
            state.set(BotState.STOPPED);
            return;
        }

        // Working directory is the entry file's folder, so relative paths in the bot resolve
        // against its own folder.
        File workDir = entryFile.getParentFile();

        try {
            // Build launch command: setsid <node> <entryfile> (Linux/macOS)
            // or directly <node> <entryfile> (Windows)
            String osName = System.getProperty("os.name", "").toLowerCase();
            String setsid = FileUtils.findSetsid();
            List<String> launchCmd;
            // With setsid, node leads its own process group, which killProcessGroup later signals
            // using the same pid.
            if (!osName.contains("win") && setsid != null) {
                launchCmd = Arrays.asList(setsid, nodeBin, entryFile.getAbsolutePath());
            } else {
                launchCmd = Arrays.asList(nodeBin, entryFile.getAbsolutePath());
            }

            ProcessBuilder pb = new ProcessBuilder(launchCmd);
            pb.directory(workDir);
            // Separate streams keep log lines tagged stdout or stderr, each drained by its own
            // thread.
            pb.redirectErrorStream(false); // Keep stderr separate

            // Add node binary dir to PATH
            Map<String, String> env = pb.environment();
            String nodeBinDir = new File(nodeBin).getParent();
            String currentPath = env.getOrDefault("PATH", "");
            env.put("PATH", nodeBinDir + File.pathSeparator + currentPath);
            env.putAll(wrapper.getConfig().getGlobalEnvVars());
            env.putAll(botEnv);

            botProcess = pb.start();
            state.set(BotState.RUNNING);
            startTime = System.currentTimeMillis();
            pid = (int) botProcess.pid();
            log("Bot started! PID: " + pid);

            wrapper.getWebhookManager().send("bot-start",
                    ":green_circle: Node bot [" + botName + "] started (PID " + pid + ")", 0x2ECC71);

            // Start I/O threads
            Thread stdoutThread = new Thread(() -> pipeStream(botProcess.getInputStream(), "stdout"),
                    "PteroWrapper-Node-stdout-" + botName);
            // Daemon threads never keep the JVM alive; each ends at EOF when the process exits.
            stdoutThread.setDaemon(true);
            stdoutThread.start();

            Thread stderrThread = new Thread(() -> pipeStream(botProcess.getErrorStream(), "stderr"),
                    "PteroWrapper-Node-stderr-" + botName);
            stderrThread.setDaemon(true);
            stderrThread.start();

            // Wait for process to exit
            int exitCode = botProcess.waitFor();
            // A newer start() means this exit is stale; return without touching fields that now
            // describe the new run.
            if (generation.get() != myGen)
                return;

            // Uptime feeds the crash message, e.g. 125000 ms prints as "2m 5s".
            long uptime = System.currentTimeMillis() - startTime;
            startTime = -1;
            pid = -1;

            // A requested stop ends in STOPPED with no crash message and no restart.
            if (manualStop.get()) {
                state.set(BotState.STOPPED);
                return;
            }

            // Any unrequested exit, including exit code 0, is treated as a crash.
            state.set(BotState.CRASHED);
            log("[WARN] Bot exited with code " + exitCode + " (uptime: " + formatUptime(uptime) + ")");
            wrapper.getWebhookManager().send("bot-crash",
                    ":red_circle: Node bot [" + botName + "] crashed! Exit code: " + exitCode + " | Uptime: "
                            + formatUptime(uptime),
                    0xE74C3C);

            handleCrash(uptime, myGen);

        } catch (Exception e) {
            state.set(BotState.STOPPED);
            log("[ERROR] Bot process error: " + Errors.describe(e));
        }
    }

    /**
     * Ends quietly at EOF or on a read error; closing the reader closes the process stream.
     */
    private void pipeStream(InputStream is, String source) {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                logManager.log(source, line);
            }
        } catch (IOException ignored) {
        }
    }

    // ── Internal: Crash Handling ────────────────────────────────────────────

    private void handleCrash(long uptimeMs, int myGen) {
        // Without auto-restart a crash simply leaves the bot STOPPED.
        if (!wrapper.getConfig().isNodeAutoRestart()) {
            state.set(BotState.STOPPED);
            return;
        }

        long now = System.currentTimeMillis();
        // Sliding window: with 60 seconds and 3 restarts, crashes at 0, 10, 20 and 30 s leave four
        // entries at 30 s, more than 3, so auto-restart stops; entries older than the window are
        // dropped first.
        int windowMs = wrapper.getConfig().getNodeCrashWindow() * 1000;
        int maxRestarts = wrapper.getConfig().getNodeMaxRestarts();

        // Locked because crashes are handled on whichever thread ran launchBot, and ArrayDeque is
        // not thread-safe.
        synchronized (crashTimes) {
            crashTimes.addLast(now);
            while (!crashTimes.isEmpty() && (now - crashTimes.peekFirst()) > windowMs) {
                crashTimes.pollFirst();
            }
            // A limit of 0 or less turns off crash-loop detection.
            if (maxRestarts > 0 && crashTimes.size() > maxRestarts) {
                state.set(BotState.STOPPED);
                log("[ERROR] Crash loop detected! " + crashTimes.size() + " crashes in "
                        + wrapper.getConfig().getNodeCrashWindow() + "s. Stopping auto-restart.");
                wrapper.getWebhookManager().send("bot-crash",
                        ":skull: Crash loop detected for Node bot [" + botName
                                + "]! Use 'node start " + botName + "' to retry.",
                        0xE74C3C);
                return;
            }
        }

        int delay = wrapper.getConfig().getNodeRestartDelay();
        // Counts scheduled restarts, including ones later cancelled by a stop.
        totalRestarts++;
        log("Restarting in " + delay + "s... (restart #" + totalRestarts + ")");
        state.set(BotState.STARTING);

        Thread t = new Thread(() -> {
            try {
                Thread.sleep(delay * 1000L);
            } catch (InterruptedException ignored) {
                return;
            }
            // A stop() or a new start() during the delay cancels this relaunch.
            if (!manualStop.get() && generation.get() == myGen) {
                autoRestartThread = null; // from here a stop must not interrupt the relaunched bot's wait
                // launchBot blocks this thread until that process exits; a further crash schedules
                // yet another thread from here.
                launchBot(myGen);
            }
        }, "PteroWrapper-Node-AutoRestart-" + botName);
        t.setDaemon(true);
        // Published before the thread starts so a stop() arriving at any point can interrupt it.
        autoRestartThread = t;
        t.start();
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    /**
     * Bot directory relative to dataDir (e.g. "bots/mybot").
     */
    public String getBotDir() {
        // Cuts at the last '/', e.g. "bots/mybot/index.js" gives "bots/mybot"; "index.js", or a
        // slash at index 0, gives "", meaning dataDir itself.
        int slash = entryFilePath.lastIndexOf('/');
        return slash > 0 ? entryFilePath.substring(0, slash) : "";
    }

    /**
     * Skips pids of 0 or less and Windows; otherwise sends "kill -TERM -- -pid", where "--" keeps
     * the negative group id from being read as an option, and waits up to 2 seconds, ignoring
     * failures since destroy() follows.
     */
    private void killProcessGroup(int processPid) {
        if (processPid <= 0)
            return;
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win"))
            return; // Windows doesn't use process groups
        try {
            new ProcessBuilder("kill", "-TERM", "--", "-" + processPid)
                    .inheritIO()
                    .start()
                    .waitFor(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    private void log(String msg) {
        logManager.log("BotMgr", msg);
    }

    /**
     * Truncates to whole seconds, e.g. 3725000 ms is 3725 s, then 62 min 5 s, printed as "1h 2m
     * 5s".
     */
    public static String formatUptime(long ms) {
        long s = ms / 1000;
        if (s < 60)
            return s + "s";
        long m = s / 60;
        s %= 60;
        if (m < 60)
            return m + "m " + s + "s";
        long h = m / 60;
        m %= 60;
        return h + "h " + m + "m " + s + "s";
    }

    // ── Getters ────────────────────────────────────────────────────────────

    public String getBotName() {
        return botName;
    }

    public BotState getState() {
        return state.get();
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTotalRestarts() {
        return totalRestarts;
    }

    public int getPid() {
        return pid;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public String getEntryFilePath() {
        return entryFilePath;
    }

    /**
     * Computed live from startTime, so it grows while the bot runs.
     */
    public String getUptimeString() {
        if (startTime < 0)
            return "N/A";
        return formatUptime(System.currentTimeMillis() - startTime);
    }

    /**
     * Waits up to 12 seconds for the stop to finish so its final messages are written before the
     * log is closed.
     */
    public void shutdown() {
        stop();
        CountDownLatch latch = stopLatch;
        if (latch != null) {
            try { latch.await(12, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        logManager.close();
    }
}
