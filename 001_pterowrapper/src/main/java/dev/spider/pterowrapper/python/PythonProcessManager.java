/*
 * Runs one Python bot as a child process and restarts it after crashes. start bumps a generation
 * counter and hands off to a launch thread, which checks for Python and may create a venv and run
 * pip. launchBot then starts the process, pumps stdout and stderr into the LogManager, and blocks
 * until the process exits. stop signals the process group, waits on a background thread, and
 * counts down stopLatch, which restart and shutdown await. Launch, waiter and restart threads
 * compare their captured generation so a newer start can supersede them, and crashTimes caps
 * auto-restarts within a time window.
 */
package dev.spider.pterowrapper.python;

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

public class PythonProcessManager {

    public enum BotState { STOPPED, STARTING, RUNNING, STOPPING, CRASHED, INSTALLING }

    private final PteroWrapper wrapper;
    private final LogManager logManager;
    private final PythonDownloader downloader;
    private final String botName;
    private final String entryFilePath;
    /**
     * Applied after the global variables for both pip and the bot, so a key present in both takes
     * this map's value.
     */
    private final Map<String, String> botEnv;

    /**
     * These fields are volatile because the caller, launch, waiter and auto-restart threads all
     * read and write them; startTime and pid are -1 while no bot is running.
     */
    private volatile Process botProcess;
    private final AtomicReference<BotState> state = new AtomicReference<>(BotState.STOPPED);
    private volatile long startTime = -1;
    private volatile int totalRestarts = 0;
    private volatile int pid = -1;

    private volatile Thread autoRestartThread;
    /**
     * Replaced on each stop that proceeds and counted down once the process has gone; restart and
     * shutdown wait on whichever latch is current.
     */
    private volatile CountDownLatch stopLatch;

    /**
     * Timestamps of recent crashes; guarded by synchronizing on the deque itself.
     */
    private final ArrayDeque<Long> crashTimes = new ArrayDeque<>();
    /**
     * Set by stop and cleared by start; it cancels pending launches and marks an exit as requested
     * rather than a crash.
     */
    private final AtomicBoolean manualStop = new AtomicBoolean(false);
    /**
     * Incremented only by start; background threads keep the value they were started with and skip
     * state updates once it has changed.
     */
    private final AtomicInteger generation = new AtomicInteger(0);

    public PythonProcessManager(PteroWrapper wrapper, String botName, String entryFilePath,
                                 Map<String, String> botEnv, PythonDownloader downloader) {
        this.wrapper = wrapper;
        this.botName = botName;
        this.entryFilePath = entryFilePath;
        this.botEnv = botEnv;
        this.logManager = new LogManager(new File(wrapper.getDataDir(), "logs"), "py-" + botName);
        this.downloader = downloader;
    }

    public Map<String, String> getBotEnv() { return botEnv; }

    /**
     * Synchronized with stop so state checks and transitions do not interleave; only STOPPED and
     * CRASHED pass the check, and during an auto-restart delay the state is STARTING, so a manual
     * start is refused.
     */
    public synchronized void start() {
        BotState current = state.get();
        if (current == BotState.RUNNING || current == BotState.STARTING || current == BotState.STOPPING
                || current == BotState.INSTALLING) {
            log("Bot is already " + (current == BotState.STOPPING ? "stopping."
                    : current == BotState.INSTALLING ? "installing dependencies." : "running."));
            return;
        }
        manualStop.set(false);
        state.set(BotState.STARTING);
        log("Starting bot...");

        final int myGen = generation.incrementAndGet();

        // Launching happens on a daemon thread because launchBot blocks in waitFor for the whole
        // life of the bot.
        Thread t = new Thread(() -> launchBotWithInstall(myGen), "PteroWrapper-Py-Launch-" + botName);
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        BotState current = state.get();
        // A repeated stop while STOPPED releases any existing latch so a waiter is not left
        // hanging; while STOPPING, the waiter thread releases it instead.
        if (current == BotState.STOPPED || current == BotState.STOPPING) {
            log("Bot is already stopped.");
            CountDownLatch latch = stopLatch;
            if (latch != null && current == BotState.STOPPED) latch.countDown();
            return;
        }
        manualStop.set(true);
        state.set(BotState.STOPPING);
        log("Stopping bot...");

        // Interrupting wakes the auto-restart thread from its delay sleep, and its catch returns
        // without relaunching.
        Thread restartRef = autoRestartThread;
        if (restartRef != null) {
            restartRef.interrupt();
            autoRestartThread = null;
        }

        // Created before stop returns so that restart and shutdown, which read stopLatch right
        // after calling stop, wait on this latch.
        stopLatch = new CountDownLatch(1);
        final Process targetProcess = botProcess;
        final int myGen = generation.get();

        if (targetProcess != null && targetProcess.isAlive()) {
            // TERM goes to the setsid process group first so the bot's own children are signalled
            // too, and then destroy signals the direct child.
            killProcessGroup(pid);
            targetProcess.destroy();
            CountDownLatch latch = stopLatch;
            Thread t = new Thread(() -> {
                try {
                    // Escalation gives 5 s after TERM, then a forced kill with up to 3 s more,
                    // which fits inside the 12 s that restart and shutdown wait.
                    if (!targetProcess.waitFor(5, TimeUnit.SECONDS)) {
                        log("[WARN] Bot did not exit after SIGTERM, sending SIGKILL...");
                        targetProcess.destroyForcibly();
                        targetProcess.waitFor(3, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ignored) {}

                // If start ran again meanwhile, the generation differs and the new bot's state is
                // left alone.
                if (generation.get() == myGen) {
                    state.set(BotState.STOPPED);
                    startTime = -1;
                    pid = -1;
                }
                log("Bot stopped.");
                wrapper.getWebhookManager().send("bot-stop", ":stop_button: Python bot [" + botName + "] stopped.", 0xE74C3C);
                latch.countDown();
            }, "PteroWrapper-Py-StopWaiter-" + botName);
            t.setDaemon(true);
            t.start();
        } else {
            // With no live process, for example during pip or the launch checks, state is reset
            // here; manualStop makes the pending launch thread return without starting the bot.
            state.set(BotState.STOPPED);
            startTime = -1;
            pid = -1;
            log("Bot stopped.");
            wrapper.getWebhookManager().send("bot-stop", ":stop_button: Python bot [" + botName + "] stopped.", 0xE74C3C);
            stopLatch.countDown();
        }
    }

    /**
     * Runs on its own thread so the caller does not block for up to 12 s; after a timeout start is
     * still called, and it refuses if the state is still STOPPING.
     */
    public void restart() {
        log("Restarting bot...");
        new Thread(() -> {
            stop();
            CountDownLatch latch = stopLatch;
            if (latch != null) {
                try {
                    if (!latch.await(12, TimeUnit.SECONDS)) {
                        log("[WARN] Timed out waiting for bot to stop during restart.");
                    }
                } catch (InterruptedException ignored) { return; }
            }
            start();
        }, "PteroWrapper-Py-Restart-" + botName).start();
    }

    /**
     * The appended newline lets line-based reads in the bot receive one line; returns false when
     * no live process exists or the write fails.
     */
    public boolean sendStdin(String input) {
        if (botProcess != null && botProcess.isAlive()) {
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
        return false;
    }

    public boolean installDeps() {
        if (!downloader.ensurePythonAvailable(msg -> logManager.log("Downloader", msg))) {
            log("[ERROR] Cannot install: Python is not available.");
            return false;
        }
        File botDir = new File(wrapper.getDataDir(), getBotDir());
        File requirements = new File(botDir, "requirements.txt");
        if (!requirements.exists()) {
            log("[WARN] No requirements.txt found in " + botDir.getAbsolutePath());
            return false;
        }
        // pip install marks the bot INSTALLING; on its own it leaves the bot as it found it.
        BotState before = state.get();
        try {
            return runPipInstall(botDir);
        } finally {
            // Restores the earlier state only if it is still INSTALLING, so a transition made
            // during the install, such as a stop, is kept.
            state.compareAndSet(BotState.INSTALLING, before);
        }
    }

    /**
     * Every early exit and any exception set STOPPED so the state does not stay at STARTING.
     */
    private void launchBotWithInstall(int myGen) {
        try {
            if (manualStop.get()) { state.set(BotState.STOPPED); return; }

            if (!downloader.ensurePythonAvailable(msg -> logManager.log("Downloader", msg))) {
                state.set(BotState.STOPPED);
                log("[ERROR] Cannot start: Python is not available.");
                return;
            }

            if (wrapper.getConfig().isPythonAutoInstallDeps()) {
                File botDir = new File(wrapper.getDataDir(), getBotDir());
                File requirements = new File(botDir, "requirements.txt");
                File venv = new File(botDir, ".venv");

                // Auto-install runs only when requirements.txt exists and no .venv exists yet;
                // once a venv is present, later starts skip pip.
                boolean needInstall = requirements.exists() && !venv.exists();
                if (needInstall) {
                    if (!runPipInstall(botDir)) {
                        state.set(BotState.STOPPED);
                        log("[ERROR] pip install failed. Bot not started.");
                        return;
                    }
                }
            }

            launchBot(myGen);
        } catch (Exception e) {
            state.set(BotState.STOPPED);
            log("[ERROR] Launch failed: " + Errors.describe(e));
        }
    }

    /**
     * Leaves the state at INSTALLING; installDeps and the launch path decide the final state
     * afterwards.
     */
    boolean runPipInstall(File workDir) {
        String pyBin = downloader.getPythonBinary();
        if (pyBin == null) {
            log("[ERROR] Python binary not found.");
            return false;
        }

        log("Running pip install in " + workDir.getAbsolutePath() + "...");
        state.set(BotState.INSTALLING);
        wrapper.getWebhookManager().send("pip-install", ":package: Running pip install...", 0x9B59B6);

        try {
            File venv = new File(workDir, ".venv");
            if (!venv.exists()) {
                log("Creating virtual environment...");
                ProcessBuilder venvPb = new ProcessBuilder(pyBin, "-m", "venv", ".venv");
                venvPb.directory(workDir);
                venvPb.redirectErrorStream(true);
                Process venvP = venvPb.start();
                // Output is read to the end before waitFor so the child cannot block on a full
                // pipe; the venv exit code is not checked.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(venvP.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) logManager.log("venv", line);
                }
                venvP.waitFor();
            }

            // Uses the POSIX venv layout, trying bin/pip and then bin/pip3; if neither exists,
            // start throws and the catch below returns false.
            String venvPip = new File(venv, "bin/pip").getAbsolutePath();
            if (!new File(venvPip).exists()) {
                venvPip = new File(venv, "bin/pip3").getAbsolutePath();
            }

            List<String> cmd = Arrays.asList(venvPip, "install", "-r", "requirements.txt");
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(workDir);
            pb.redirectErrorStream(true);

            Map<String, String> env = pb.environment();
            env.putAll(wrapper.getConfig().getGlobalEnvVars());
            env.putAll(botEnv);

            Process p = pb.start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) logManager.log("pip", line);
            }
            int exit = p.waitFor();
            if (exit == 0) {
                log("pip install completed successfully.");
                wrapper.getWebhookManager().send("pip-install", ":white_check_mark: pip install completed.", 0x2ECC71);
                return true;
            } else {
                log("[ERROR] pip install exited with code " + exit);
                wrapper.getWebhookManager().send("pip-install", ":x: pip install failed (exit code " + exit + ")", 0xE74C3C);
                return false;
            }
        } catch (Exception e) {
            log("[ERROR] pip install exception: " + Errors.describe(e));
            return false;
        }
    }

    /**
     * Called by the launch thread and by the auto-restart thread, and blocks until the bot exits.
     */
    private void launchBot(int myGen) {
        if (manualStop.get()) { state.set(BotState.STOPPED); return; }

        String pyBin = downloader.getPythonBinary();
        if (pyBin == null) {
            log("[ERROR] Python binary path not found.");
            state.set(BotState.STOPPED);
            return;
        }

        // entryFilePath is relative to the data directory, and its parent is both the working
        // directory and where .venv is looked for.
        File entryFile = new File(wrapper.getDataDir(), entryFilePath);
        if (!entryFile.exists()) {
            log("[ERROR] Entry file not found: " + entryFile.getAbsolutePath());
            log("  Place your bot code in: " + entryFile.getAbsolutePath());
            state.set(BotState.STOPPED);
            return;
        }

        File workDir = entryFile.getParentFile();
        File venvPy = new File(workDir, ".venv/bin/python");
        if (!venvPy.exists()) {
            venvPy = new File(workDir, ".venv/bin/python3");
        }
        // The venv interpreter is preferred and the resolved system binary is the fallback.
        final String actualPy = venvPy.exists() ? venvPy.getAbsolutePath() : pyBin;

        try {
            String osName = System.getProperty("os.name", "").toLowerCase();
            String setsid = FileUtils.findSetsid();

            List<String> launchCmd;
            // setsid puts the bot in a new session so that killProcessGroup, which signals the
            // negated pid, reaches the bot and its children; without it the interpreter is run
            // directly.
            if (osName.contains("win") || setsid == null) {
                launchCmd = Arrays.asList(actualPy, entryFile.getAbsolutePath());
            } else {
                launchCmd = Arrays.asList(setsid, actualPy, entryFile.getAbsolutePath());
            }

            ProcessBuilder pb = new ProcessBuilder(launchCmd);
            pb.directory(workDir);
            // stderr stays separate so each line is logged under the "stderr" source.
            pb.redirectErrorStream(false);

            Map<String, String> env = pb.environment();
            // Set before the config maps are applied, so those maps can override it; it makes
            // Python flush output at once so log lines appear live.
            env.put("PYTHONUNBUFFERED", "1");
            env.putAll(wrapper.getConfig().getGlobalEnvVars());
            env.putAll(botEnv);

            botProcess = pb.start();
            state.set(BotState.RUNNING);
            startTime = System.currentTimeMillis();
            pid = (int) botProcess.pid();

            log("Bot started! PID: " + pid);
            wrapper.getWebhookManager().send("bot-start", ":green_circle: Python bot [" + botName + "] started (PID " + pid + ")", 0x2ECC71);

            // Both pipes are drained on their own threads; an undrained pipe can block the bot
            // once its buffer fills.
            Thread stdoutThread = new Thread(() -> pipeStream(botProcess.getInputStream(), "stdout"), "PteroWrapper-Py-stdout-" + botName);
            stdoutThread.setDaemon(true);
            stdoutThread.start();

            Thread stderrThread = new Thread(() -> pipeStream(botProcess.getErrorStream(), "stderr"), "PteroWrapper-Py-stderr-" + botName);
            stderrThread.setDaemon(true);
            stderrThread.start();

            int exitCode = botProcess.waitFor();
            // A newer start has taken over, so this thread leaves state, pid and startTime to that
            // launch.
            if (generation.get() != myGen) return;

            long uptime = System.currentTimeMillis() - startTime;
            startTime = -1;
            pid = -1;

            // Only manualStop decides between stopped and crashed; an exit code of 0 without a
            // stop still counts as a crash.
            if (manualStop.get()) {
                state.set(BotState.STOPPED);
            } else {
                state.set(BotState.CRASHED);
                log("[WARN] Bot exited with code " + exitCode + " (uptime: " + formatUptime(uptime) + ")");
                wrapper.getWebhookManager().send("bot-crash", ":red_circle: Python bot [" + botName + "] crashed! Exit code: " + exitCode + " | Uptime: " + formatUptime(uptime), 0xE74C3C);
                handleCrash(uptime, myGen);
            }

        } catch (Exception e) {
            state.set(BotState.STOPPED);
            log("[ERROR] Bot process error: " + Errors.describe(e));
        }
    }

    /**
     * Reads until EOF, which comes when the process closes the stream; an IOException ends the
     * loop quietly.
     */
    private void pipeStream(InputStream is, String source) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                logManager.log(source, line);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Sliding-window check: with a 60 s window and max 3, crashes at 0, 10, 20 and 30 s leave 4
     * entries, so auto-restart stops; a crash at 90 s drops the first three entries and leaves 1,
     * so the bot restarts. A max of 0 or less disables the cap.
     */
    private void handleCrash(long uptimeMs, int myGen) {
        if (!wrapper.getConfig().isPythonAutoRestart()) {
            state.set(BotState.STOPPED);
            return;
        }

        long now = System.currentTimeMillis();
        int windowMs = wrapper.getConfig().getPythonCrashWindow() * 1000;
        int maxRestarts = wrapper.getConfig().getPythonMaxRestarts();

        synchronized (crashTimes) {
            crashTimes.addLast(now);
            while (!crashTimes.isEmpty() && now - crashTimes.peekFirst() > windowMs) {
                crashTimes.pollFirst();
            }
            if (maxRestarts > 0 && crashTimes.size() > maxRestarts) {
                state.set(BotState.STOPPED);
                log("[ERROR] Crash loop detected! " + crashTimes.size() + " crashes in " +
                        wrapper.getConfig().getPythonCrashWindow() + "s. Stopping auto-restart.");
                wrapper.getWebhookManager().send("bot-crash", ":skull: Crash loop for Python bot [" + botName + "]! Use 'py start " + botName + "' to retry.", 0xE74C3C);
                return;
            }
        }

        int delay = wrapper.getConfig().getPythonRestartDelay();
        totalRestarts++;
        log("Restarting in " + delay + "s... (restart #" + totalRestarts + ")");
        // STARTING during the delay makes start refuse and lets stop interrupt the sleep.
        state.set(BotState.STARTING);

        Thread t = new Thread(() -> {
            try { Thread.sleep(delay * 1000L); } catch (InterruptedException ignored) { return; }
            // Rechecked after the sleep because stop may set manualStop without the interrupt
            // landing, or a new start may change the generation.
            if (!manualStop.get() && generation.get() == myGen) {
                autoRestartThread = null; // from here a stop must not interrupt the relaunched bot's wait
                // The relaunch keeps the same generation and skips the Python check and pip step;
                // each crash starts a fresh thread, so the stack does not grow.
                launchBot(myGen);
            }
        }, "PteroWrapper-Py-AutoRestart-" + botName);
        t.setDaemon(true);
        // Assigned before start so this line cannot overwrite the null the thread sets once it
        // begins relaunching.
        autoRestartThread = t;
        t.start();
    }

    /**
     * Text before the last '/': "bots/alpha/main.py" gives "bots/alpha", while "main.py" or
     * "/main.py" give "", meaning the data directory itself.
     */
    public String getBotDir() {
        int slash = entryFilePath.lastIndexOf('/');
        return slash > 0 ? entryFilePath.substring(0, slash) : "";
    }

    /**
     * Skipped on Windows and for pid ≤ 0; errors are ignored, and the wait for kill is capped at 2
     * s.
     */
    private void killProcessGroup(int processPid) {
        if (processPid <= 0) return;
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return;
        try {
            // A negative PID signals the whole process group created by setsid
            Process kill = new ProcessBuilder("kill", "-TERM", "--", "-" + processPid)
                    .inheritIO().start();
            kill.waitFor(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    private void log(String msg) {
        logManager.log("BotMgr", msg);
    }

    /**
     * Truncates to whole seconds: 3,725,000 ms is 3725 s, which is 62 m 5 s, giving "1h 2m 5s";
     * 45,999 ms gives "45s".
     */
    public static String formatUptime(long ms) {
        long s = ms / 1000;
        if (s < 60) return s + "s";
        long m = s / 60; s %= 60;
        if (m < 60) return m + "m " + s + "s";
        long h = m / 60; m %= 60;
        return h + "h " + m + "m " + s + "s";
    }

    public String getBotName() { return botName; }
    public BotState getState() { return state.get(); }
    public long getStartTime() { return startTime; }
    public int getTotalRestarts() { return totalRestarts; }
    public int getPid() { return pid; }
    public LogManager getLogManager() { return logManager; }
    public String getEntryFilePath() { return entryFilePath; }

    public String getUptimeString() {
        // startTime is -1 whenever no bot is running.
        if (startTime < 0) return "N/A";
        return formatUptime(System.currentTimeMillis() - startTime);
    }

    /**
     * Blocks the caller for up to 12 s while waiting for the stop, then closes the log even if the
     * wait timed out.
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
