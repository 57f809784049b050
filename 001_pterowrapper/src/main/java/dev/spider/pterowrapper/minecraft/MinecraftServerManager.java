/*
 * Runs one Minecraft server as a child process and tracks its lifecycle through a shared state
 * value. start() spawns a launch thread that resolves the jar and Java runtime, writes eula and
 * RCON settings, builds the command line, starts the process, pipes its output into a per-server
 * log and blocks until the process exits. The exit is then treated either as a requested stop or
 * as a crash, and a crash can schedule an auto-restart. The stop, kill and restart paths
 * coordinate with that thread through the manualStop flag, a generation counter and a per-stop
 * latch. The generation counter lets stale launch and waiter threads finish without overwriting
 * the state of a newer launch.
 */
package dev.spider.pterowrapper.minecraft;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.config.WrapperConfig;
import dev.spider.pterowrapper.log.LogManager;
import dev.spider.pterowrapper.util.Errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MinecraftServerManager {

    private final PteroWrapper wrapper;
    private final LogManager logManager;

    private final WrapperConfig.MinecraftEntry entry;

    private final PaperDownloader paperDownloader;
    private final JavaDownloader javaDownloader;
    private final PlayerManager playerManager;
    private final PluginManager pluginManager;
    private final ServerPropertiesManager serverPropertiesManager;
    private final ConfigFileManager configFileManager;
    private final FileManager fileManager;

    /**
     * Assigned only in launchServer right after the process starts and never cleared here, so
     * callers must check isAlive() rather than null to know whether a server is up.
     */
    private volatile Process serverProcess;
    /**
     * The thread created by the latest start(); stop and kill interrupt it only when no live
     * process exists, to cancel a launch still resolving its jar or runtime.
     */
    private volatile Thread launchThread;

    public enum ServerState { STOPPED, STARTING, RUNNING, STOPPING, CRASHED }

    /**
     * STARTING covers both a fresh launch and the delay before an auto-restart, so start() refuses
     * while either is pending.
     */
    private final AtomicReference<ServerState> state = new AtomicReference<>(ServerState.STOPPED);
    /**
     * startTime and pid hold -1 whenever no process is running; getUptimeString relies on the
     * negative value.
     */
    private volatile long startTime = -1;
    private volatile int totalRestarts = 0;
    private volatile int pid = -1;
    /**
     * Stays -1 when no port was passed and the server picks its own default.
     */
    private volatile int resolvedPort = -1;
    /**
     * Set while a crash-restart thread sleeps before relaunching; stop and kill interrupt it so
     * the sleep returns without a relaunch.
     */
    private volatile Thread autoRestartThread;
    /**
     * Replaced by every stop or kill that has work to do and counted down once the process is
     * gone; restart and shutdown read it right after calling stop() and await it.
     */
    private volatile CountDownLatch stopLatch;

    /**
     * Timestamps of recent crashes, trimmed to the configured window; accessed only inside
     * synchronized (crashTimes).
     */
    private final ArrayDeque<Long> crashTimes = new ArrayDeque<>();
    /**
     * Set by stop, kill and a typed "stop" command, and cleared only by start(); a launch checks
     * it to skip work and to classify an exit as requested rather than a crash.
     */
    private final AtomicBoolean manualStop = new AtomicBoolean(false);
    private final AtomicBoolean configRestartPending = new AtomicBoolean(false);

    /**
     * Bumped by every start(); each launch and waiter thread captures the value, and one whose
     * captured value is no longer current returns without touching the shared state or pid.
     */
    private final AtomicInteger generation = new AtomicInteger(0);

    /**
     * Headroom reserved for the wrapper JVM, the bundled Java runtime and OS overhead when sizing the Minecraft
     * server's heap out of the container's total memory.
     */
    private static final int WRAPPER_RESERVED_MB = 150;

    public MinecraftServerManager(PteroWrapper wrapper, WrapperConfig.MinecraftEntry entry) {
        this.wrapper = wrapper;
        this.entry = entry;

        // Each server gets its own log stream under the wrapper's data directory, named "mc-" plus
        // the entry name.
        this.logManager = new LogManager(new File(wrapper.getDataDir(), "logs"), "mc-" + entry.name);
        logManager.setShowInConsole(entry.showInConsole);

        this.paperDownloader = new PaperDownloader(wrapper);
        this.javaDownloader = new JavaDownloader(wrapper);
        this.playerManager = new PlayerManager(this);
        this.pluginManager = new PluginManager(this);
        this.serverPropertiesManager = new ServerPropertiesManager(this);
        this.configFileManager = new ConfigFileManager(this);
        this.fileManager = new FileManager(this);
    }

    public String getName() {
        return entry.name;
    }

    public WrapperConfig.MinecraftEntry getEntry() {
        return entry;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServerPropertiesManager getServerPropertiesManager() {
        return serverPropertiesManager;
    }

    public ConfigFileManager getConfigFileManager() {
        return configFileManager;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    // ===== Lifecycle =====

    public synchronized void start() {
        // Synchronized with stop and kill, so checking the state and moving it to STARTING cannot
        // interleave with a concurrent stop; STOPPED and CRASHED both allow a start.
        ServerState current = state.get();
        if (current == ServerState.RUNNING || current == ServerState.STARTING
                || current == ServerState.STOPPING) {
            log("Server is already " + (current == ServerState.STOPPING ? "stopping." : "running."));
            return;
        }

        // Must be cleared before the launch thread runs, or launchServer would see the old stop
        // request and return immediately.
        manualStop.set(false);
        state.set(ServerState.STARTING);
        log("Starting Minecraft server...");

        // Incrementing here retires any older launch or waiter thread still running.
        int myGen = generation.incrementAndGet();
        Thread t = new Thread(() -> launchServer(myGen), "PteroWrapper-MC-Launch-" + entry.name);
        // Daemon, so a launch blocked in waitFor does not keep the wrapper JVM alive.
        t.setDaemon(true);
        launchThread = t;
        t.start();
    }

    public synchronized void stop() {
        ServerState current = state.get();
        // A repeated stop on an already stopped server counts down whatever latch is stored, so a
        // thread still awaiting it is released instead of waiting for its timeout.
        if (current == ServerState.STOPPED || current == ServerState.STOPPING) {
            log(current == ServerState.STOPPING ? "Server is already stopping." : "Server is already stopped.");
            CountDownLatch latch = stopLatch;
            if (latch != null && current == ServerState.STOPPED) latch.countDown();
            return;
        }

        // The flag is set before the process is asked to stop, so when waitFor returns in the
        // launch thread the exit is logged as normal and not handled as a crash.
        manualStop.set(true);
        state.set(ServerState.STOPPING);

        Thread restartRef = autoRestartThread;
        if (restartRef != null) {
            restartRef.interrupt();
            autoRestartThread = null;
        }

        // A fresh latch per stop; callers read the stopLatch field after stop() returns, so it
        // must be assigned before this method exits.
        stopLatch = new CountDownLatch(1);
        CountDownLatch latch = stopLatch;

        Process targetProcess = serverProcess;
        final int myGen = generation.get();

        // No live process means either a launch still preparing, which is interrupted and also
        // sees manualStop at its next abort check, or nothing at all; either way the stop
        // completes at once.
        if (targetProcess == null || !targetProcess.isAlive()) {
            state.set(ServerState.STOPPED);
            startTime = -1;
            pid = -1;
            Thread lt = launchThread;
            if (lt != null && lt.isAlive()) {
                log("Cancelling in-progress startup...");
                lt.interrupt();
            } else {
                log("Server is not running.");
            }
            latch.countDown();
            return;
        }

        log("Stopping Minecraft server (sending /stop)...");
        sendCommand("stop");

        // With a timeout of 30 the waiter gives the server 30 seconds to exit, then force-kills it
        // and waits up to 5 more seconds, so a stop ends within about timeout + 5 seconds.
        final int timeout = entry.stopTimeoutSeconds;
        Thread t = new Thread(() -> {
            try {
                if (!targetProcess.waitFor(timeout, TimeUnit.SECONDS)) {
                    log("[WARN] Server did not stop after " + timeout + "s, force killing...");
                    targetProcess.destroyForcibly();
                    targetProcess.waitFor(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
                targetProcess.destroyForcibly();
            }

            // Reset only if no newer start() happened meanwhile, so a slow waiter cannot mark a
            // freshly started server as stopped.
            if (generation.get() == myGen) {
                state.set(ServerState.STOPPED);
                startTime = -1;
                pid = -1;
            }
            log("Minecraft server stopped.");
            // Counted down regardless of the generation check so restart and shutdown never stay
            // blocked on this latch.
            latch.countDown();
        }, "PteroWrapper-MC-StopWaiter-" + entry.name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Unlike stop, kill proceeds from STOPPING, so it can escalate a graceful stop that is still
     * waiting; the earlier stop's waiter still counts down its own latch.
     */
    public synchronized void kill() {
        ServerState current = state.get();
        if (current == ServerState.STOPPED) {
            log("Server is already stopped.");
            return;
        }

        manualStop.set(true);
        state.set(ServerState.STOPPING);

        Thread restartRef = autoRestartThread;
        if (restartRef != null) {
            restartRef.interrupt();
            autoRestartThread = null;
        }

        stopLatch = new CountDownLatch(1);
        CountDownLatch latch = stopLatch;

        Process targetProcess = serverProcess;
        final int myGen = generation.get();

        if (targetProcess == null || !targetProcess.isAlive()) {
            state.set(ServerState.STOPPED);
            startTime = -1;
            pid = -1;
            Thread lt = launchThread;
            if (lt != null && lt.isAlive()) {
                log("Cancelling in-progress startup...");
                lt.interrupt();
            } else {
                log("Server is not running.");
            }
            latch.countDown();
            return;
        }

        log("[WARN] Force-killing Minecraft server (no graceful shutdown) — world data may not be saved.");
        // Killed right away with no stop command, and the waiter below only waits up to 5 seconds
        // for the exit.
        targetProcess.destroyForcibly();

        Thread t = new Thread(() -> {
            try {
                targetProcess.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {}

            if (generation.get() == myGen) {
                state.set(ServerState.STOPPED);
                startTime = -1;
                pid = -1;
            }
            log("Minecraft server killed.");
            latch.countDown();
        }, "PteroWrapper-MC-KillWaiter-" + entry.name);
        t.setDaemon(true);
        t.start();
    }

    public void restart() {
        log("Restarting server...");
        // Runs off the caller's thread because it blocks on the stop latch before starting again.
        new Thread(() -> {
            stop();
            CountDownLatch latch = stopLatch;
            if (latch != null) {
                try {
                    // The stopTimeoutSeconds + 10 bound covers the graceful wait plus the 5-second
                    // kill wait; if it still times out, start() runs anyway and refuses while the
                    // state is still STOPPING.
                    if (!latch.await(entry.stopTimeoutSeconds + 10, TimeUnit.SECONDS)) {
                        log("[WARN] Timed out waiting for server to stop during restart.");
                    }
                } catch (InterruptedException ignored) { return; }
            }
            start();
        }, "PteroWrapper-MC-Restart-" + entry.name).start();
    }

    /**
     * Returns false when no live process exists or the write fails; true only means the line
     * reached the server's stdin, not that the server ran it.
     */
    public boolean sendCommand(String command) {
        if (serverProcess != null && serverProcess.isAlive()) {
            // A trimmed, case-insensitive "stop" typed by a user marks the stop as requested so
            // the resulting exit is not counted as a crash.
            if (command != null && command.trim().equalsIgnoreCase("stop")) {
                manualStop.set(true);
                state.set(ServerState.STOPPING);
            }
            try {
                OutputStream stdin = serverProcess.getOutputStream();
                // The server reads its console one line at a time, so each command is ended with a
                // newline.
                stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                stdin.flush();
                return true;
            } catch (IOException e) {
                log("[WARN] Failed to send command to MC server: " + Errors.describe(e));
            }
        }
        return false;
    }

    /**
     * The result of routing a command through either RCON (preferred) or the pipe fallback. RCON has a request/
     * response round-trip, so callers that want the server's reply read from here; the fire-and-forget fallback
     * returns {@code output == null} with {@code viaRcon == false}.
     */
    public record CommandResult(boolean success, String output, boolean viaRcon) {}

    /**
     * Runs a command over RCON when it is enabled and the server is alive, returning the server's reply; otherwise,
     * or if RCON fails, the command is written to the server's stdin without capturing output.
     */
    public CommandResult executeCommand(String command) {
        // The stop intent is recorded before either route is tried, because the server may exit
        // before the RCON reply or stdin write completes.
        if (command != null && command.trim().equalsIgnoreCase("stop")
                && serverProcess != null && serverProcess.isAlive()) {
            manualStop.set(true);
            state.set(ServerState.STOPPING);
        }
        // RCON is tried only with a non-blank password and a live process; a blank port falls back
        // to 25575, and a non-numeric port throws inside the resource setup, which the catch below
        // turns into the stdin fallback.
        if (entry.rconEnabled && !entry.rconPassword.isBlank()
                && serverProcess != null && serverProcess.isAlive()) {
            try (RconClient rcon = RconClient.connect("127.0.0.1", entry.rconPort.isBlank()
                    ? 25575 : Integer.parseInt(entry.rconPort), entry.rconPassword, 5000)) {
                return new CommandResult(true, rcon.execute(command), true);
            } catch (Exception e) {
                log("[WARN] RCON command failed, falling back to stdin: " + Errors.describe(e));
            }
        }
        // Here output is always null and viaRcon is false; success mirrors sendCommand.
        return new CommandResult(sendCommand(command), null, false);
    }

    /**
     * Write the RCON settings into the server's {@code server.properties} so the server actually opens the RCON
     * port. We only touch {@code enable-rcon} / {@code rcon.port} / {@code rcon.password} and leave every other
     * property intact. The file is rewritten only when something actually needs to change.
     */
    private void applyRconSettings(File workDir) {
        if (entry.rconPassword.isBlank()) {
            // Safety gate: an RCON port opened with no password is a remote "run any server command" port
            // reachable from anything on the network. Refuse rather than start an open command-execution surface.
            log("[ERROR] RCON is enabled but no password is set — refusing to enable it "
                    + "(an RCON port with no password is an open command-execution port). "
                    + "Set a password in this server's settings.");
            return;
        }
        File propsFile = new File(workDir, "server.properties");
        Properties props = new Properties();
        // If the file does not exist yet, props starts empty and the write below creates it with
        // only the three RCON keys.
        if (propsFile.exists()) {
            try (InputStream in = new FileInputStream(propsFile)) {
                props.load(in);
            } catch (IOException e) {
                log("[WARN] Could not read server.properties to sync RCON settings: " + Errors.describe(e));
                // Returning on a read error avoids rewriting the file with only the RCON keys and
                // dropping every other property.
                return;
            }
        }
        String desiredPort = entry.rconPort.isBlank() ? "25575" : entry.rconPort;

        boolean changed = false;
        // Comparison is by exact string, so a value such as "TRUE" or a port with surrounding
        // spaces is rewritten.
        if (!"true".equals(props.getProperty("enable-rcon"))) {
            props.setProperty("enable-rcon", "true"); changed = true;
        }
        if (!desiredPort.equals(props.getProperty("rcon.port"))) {
            props.setProperty("rcon.port", desiredPort); changed = true;
        }
        if (!entry.rconPassword.equals(props.getProperty("rcon.password"))) {
            props.setProperty("rcon.password", entry.rconPassword); changed = true;
        }
        if (!changed) return;

        // Properties.store rewrites the whole file in its own format, so existing comments and key
        // order are not kept.
        try (OutputStream out = new FileOutputStream(propsFile)) {
            props.store(out, "Minecraft server properties");
            log("Synced RCON settings into server.properties (port " + desiredPort + ").");
        } catch (IOException e) {
            log("[ERROR] Failed to write server.properties RCON settings: " + Errors.describe(e));
        }
    }

    public File resolveWorkDir() {
        // A blank workingDirectory means the data directory itself; otherwise the path is resolved
        // under it, and normalize collapses segments, so "servers/../lobby" becomes dataDir/lobby.
        File workDir = entry.workingDirectory.isBlank()
                ? wrapper.getDataDir()
                : new File(wrapper.getDataDir(), entry.workingDirectory);
        return workDir.toPath().normalize().toFile();
    }

    // ===== Internal =====

    /**
     * Returns {@code true} (and parks the state correctly) if the current launch attempt has been stopped or
     * superseded and should abort. A user-requested stop forces the state to {@link ServerState#STOPPED}; an
     * unrelated newer launch only retires this one without touching the live state.
     */
    private boolean abortIfStoppedOrSuperseded(int myGen) {
        if (generation.get() != myGen) return true;
        if (manualStop.get()) {
            state.set(ServerState.STOPPED);
            return true;
        }
        return false;
    }

    /**
     * Runs on the launch thread from start() or on the auto-restart thread; it owns the process
     * from spawn to exit and sets the final state for its generation.
     */
    private void launchServer(int myGen) {
        // A stop (or kill) was requested before this launch got going — don't download a jar or start a JVM
        // the user has already asked not to run.
        if (manualStop.get()) {
            state.set(ServerState.STOPPED);
            return;
        }
        // A new launch picks up the current configuration, so any pending "restart to apply
        // changes" flag no longer applies.
        configRestartPending.set(false);

        File workDir = resolveWorkDir();
        workDir.mkdirs();

        File jar;
        if (!entry.paperVersion.isBlank()) {
            log("Resolving Paper server jar (" + entry.paperVersion + ")...");
            jar = paperDownloader.ensureInstalled(entry.paperVersion, this::log);
            if (jar == null) {
                // A null jar may be the result of a cancelled download, so the error is logged
                // only when no stop was requested.
                if (!manualStop.get()) {
                    log("[ERROR] Could not resolve/download a Paper server jar for '" + entry.paperVersion + "'.");
                }
                if (generation.get() == myGen) state.set(ServerState.STOPPED);
                return;
            }
        } else {
            // A configured jarFile is resolved relative to the working directory, not the data
            // directory.
            jar = new File(workDir, entry.jarFile).toPath().normalize().toFile();
            if (!jar.exists()) {
                log("[ERROR] Minecraft server JAR not found: " + jar.getAbsolutePath());
                state.set(ServerState.STOPPED);
                return;
            }
        }

        // Checked after the possibly slow jar download, before any file in the working directory
        // is written.
        if (abortIfStoppedOrSuperseded(myGen)) return;

        try {
            // Auto-accept EULA
            File eula = new File(workDir, "eula.txt");
            // Only a missing eula.txt is created; an existing file is left as it is.
            if (!eula.exists()) {
                log("Accepting EULA...");
                try (PrintWriter pw = new PrintWriter(eula)) {
                    pw.println("eula=true");
                }
            }

            // Make sure RCON (and its password) survive a server.properties regeneration before we start the server.
            if (entry.rconEnabled) {
                applyRconSettings(workDir);
            }

            // Determine port: config > env var > server default
            Integer port = resolvePort();

            // Resolve JVM Args
            String jvmArgs = resolveJvmArgs();

            // Resolve the Java runtime. A pinned major version is downloaded instead of using the "java" on the PATH.
            String javaBin = "java";
            if (!entry.javaVersion.isBlank()) {
                log("Resolving Java " + entry.javaVersion + " runtime...");
                String resolved = javaDownloader.ensureInstalled(entry.javaVersion, this::log);
                if (resolved == null) {
                    if (!manualStop.get()) {
                        log("[ERROR] Could not resolve/download Java " + entry.javaVersion + ".");
                    }
                    if (generation.get() == myGen) state.set(ServerState.STOPPED);
                    return;
                }
                javaBin = resolved;
            }

            if (abortIfStoppedOrSuperseded(myGen)) return;

            // Build command
            List<String> cmd = new ArrayList<>();
            cmd.add(javaBin);
            // JVM args are split on whitespace with no quoting, and blank pieces such as those
            // from leading spaces are dropped.
            for (String arg : jvmArgs.split("\\s+")) {
                if (!arg.isBlank()) cmd.add(arg);
            }
            // Disable JLine terminal (no TTY available).
            cmd.add("-Dterminal.jline=false");
            cmd.add("-Dterminal.ansi=false");
            cmd.add("-jar");
            cmd.add(jar.getAbsolutePath());
            cmd.add("nogui");
            if (port != null) {
                cmd.add("--port");
                cmd.add(String.valueOf(port));
            }

            // Recorded even if the launch aborts below; -1 means the server chooses its own
            // default port.
            resolvedPort = port != null ? port : -1;

            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(workDir);
            // Stdout and stderr stay separate and each is drained by its own thread below; an
            // undrained pipe can fill and stall the server process.
            pb.redirectErrorStream(false);

            // Last abort point; past here a JVM is spawned, and a stop after this line goes
            // through the live-process path.
            if (abortIfStoppedOrSuperseded(myGen)) return;

            serverProcess = pb.start();
            // RUNNING is set as soon as the process is spawned, before the server has finished
            // loading.
            state.set(ServerState.RUNNING);
            startTime = System.currentTimeMillis();
            pid = (int) serverProcess.pid();

            log("Minecraft server started! PID: " + pid + (port != null ? " | Port: " + port : ""));
            wrapper.getWebhookManager().send("mc-start",
                    ":green_circle: Minecraft server [" + entry.name + "] started (PID " + pid + ")", 0x2ECC71);

            // Pipe stdout and stderr into the server's log
            Thread stdoutThread = new Thread(() -> pipeStream(serverProcess.getInputStream(), "stdout"),
                    "PteroWrapper-MC-stdout-" + entry.name);
            stdoutThread.setDaemon(true);
            stdoutThread.start();

            Thread stderrThread = new Thread(() -> pipeStream(serverProcess.getErrorStream(), "stderr"),
                    "PteroWrapper-MC-stderr-" + entry.name);
            stderrThread.setDaemon(true);
            stderrThread.start();

            // Blocks this thread for the server's whole lifetime.
            int exitCode = serverProcess.waitFor();
            long uptime = System.currentTimeMillis() - startTime;

            // A newer start() owns the state now, so this retired launch leaves state, pid and
            // startTime alone.
            if (generation.get() != myGen) return;

            startTime = -1;
            pid = -1;

            if (manualStop.get()) {
                // Stop path: the exit was requested, so this is not a crash.
                state.set(ServerState.STOPPED);
                log("Minecraft server exited normally.");
                return;
            }

            // Any exit that was not requested counts as a crash, including exit code 0.
            state.set(ServerState.CRASHED);
            log("[WARN] Minecraft server exited with code " + exitCode
                    + " (uptime: " + formatUptime(uptime) + ")");

            wrapper.getWebhookManager().send("mc-crash",
                    ":red_circle: Minecraft server [" + entry.name + "] crashed! Exit code: " + exitCode, 0xE74C3C);

            handleCrash(myGen);

        } catch (Exception e) {
            if (generation.get() != myGen) return;
            state.set(ServerState.STOPPED);
            startTime = -1;
            pid = -1;
            if (manualStop.get()) {
                log("Startup cancelled.");
            } else {
                StackTraceElement site = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
                log("[ERROR] Minecraft server error: " + e + (site != null ? " at " + site : ""));
            }
        }
    }

    /**
     * Precedence is config, then SERVER_PORT, then null; for example a config port "abc" with
     * SERVER_PORT "25565" logs a warning and yields 25565. No range check is applied.
     */
    private Integer resolvePort() {
        // 1. Config file port
        String configured = entry.port;
        if (configured != null && !configured.isBlank()) {
            try {
                return Integer.parseInt(configured.trim());
            } catch (NumberFormatException e) {
                log("[WARN] Invalid port '" + configured + "' in config, ignoring.");
            }
        }

        // 2. SERVER_PORT environment variable (Pterodactyl injects this)
        String env = System.getenv("SERVER_PORT");
        if (env != null && !env.isBlank()) {
            try { 
                // An unparseable SERVER_PORT is skipped without a warning and falls through to the
                // server default.
                return Integer.parseInt(env.trim()); 
            } catch (NumberFormatException ignored) { 

            }
        }

        // 3. Let the server use its default
        return null;
    }

    /**
     * A non-blank jvmArgs in the entry is returned verbatim and bypasses the SERVER_MEMORY sizing
     * entirely.
     */
    private String resolveJvmArgs() {
        if (entry.jvmArgs != null && !entry.jvmArgs.isBlank()) {
            return entry.jvmArgs;
        }

        // SERVER_MEMORY (in MB) is the container's total memory. Carve a slice for the wrapper
        // JVM, the bundled Java runtime and OS overhead, and hand the rest to the Minecraft server as its -Xmx.
        String env = System.getenv("SERVER_MEMORY");
        if (env != null && !env.isBlank()) {
            try {
                int mb = Integer.parseInt(env.trim());
                if (mb <= 0) return "-Xms1G -Xmx4G"; // 0/negative = unlimited/misconfigured — keep a sane default.
                // With SERVER_MEMORY=2048 the heap is 2048 - 150 = 1898, giving "-Xmx1898M"; with
                // 300 it is max(256, 150) = 256. This branch sets no -Xms.
                int mcMb = Math.max(256, mb - WRAPPER_RESERVED_MB);
                return "-Xmx" + mcMb + "M";
            } catch (NumberFormatException ignored) {

            }
        }

        return "-Xms1G -Xmx4G"; // Safe defaults
    }

    /**
     * Each line is logged under its source tag ("stdout" or "stderr"); the loop ends at EOF when
     * the process closes the stream, and read errors just end the pipe.
     */
    private void pipeStream(InputStream is, String source) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                logManager.log(source, line);
            }
        } catch (IOException ignored) {}
    }

    private void handleCrash(int myGen) {
        // With auto-restart off, a crash ends in STOPPED rather than staying CRASHED.
        if (!entry.restartOnCrash) {
            state.set(ServerState.STOPPED);
            return;
        }

        // Crash loop detection
        long now = System.currentTimeMillis();
        int windowMs = wrapper.getConfig().getMinecraftCrashWindow() * 1000;
        int maxRestarts = wrapper.getConfig().getMinecraftMaxRestarts();

        // Example with maxRestarts 3 and a 60-second window: crashes at 0, 10, 20 and 30 s leave
        // four entries within the window, and 4 > 3 stops auto-restart. A maxRestarts of 0 turns
        // the check off. start() never clears this deque, so earlier crashes still count after a
        // manual start.
        synchronized (crashTimes) {
            crashTimes.addLast(now);
            while (!crashTimes.isEmpty() && (now - crashTimes.peekFirst()) > windowMs) {
                crashTimes.pollFirst();
            }
            if (maxRestarts > 0 && crashTimes.size() > maxRestarts) {
                state.set(ServerState.STOPPED);
                log("[ERROR] Crash loop detected! " + crashTimes.size() + " crashes in "
                        + wrapper.getConfig().getMinecraftCrashWindow() + "s. Stopping auto-restart.");
                wrapper.getWebhookManager().send("mc-crash",
                        ":skull: Crash loop detected for Minecraft server [" + entry.name + "]! Use 'mc start " + entry.name + "' to retry.", 0xE74C3C);
                return;
            }
        }

        // The delay is in seconds; restart #N counts every auto-restart this manager has
        // scheduled.
        int delay = wrapper.getConfig().getMinecraftRestartDelay();
        totalRestarts++;
        log("Restarting in " + delay + "s... (restart #" + totalRestarts + ")");
        // STARTING during the delay makes start() refuse, and makes stop() take the
        // no-live-process path that interrupts this thread.
        state.set(ServerState.STARTING);

        Thread t = new Thread(() -> {
            try {
                Thread.sleep(delay * 1000L);
            } catch (InterruptedException ignored) { return; }
            // Re-checked after the sleep because a stop or a new start may have arrived while
            // waiting; the same generation is reused so the relaunch is not treated as superseded.
            if (!manualStop.get() && generation.get() == myGen) {
                autoRestartThread = null; // from here a stop must not interrupt the relaunched server's wait
                launchServer(myGen);
            }
        }, "PteroWrapper-MC-AutoRestart-" + entry.name);
        t.setDaemon(true);
        // Published before start() so a stop arriving immediately can already find and interrupt
        // it.
        autoRestartThread = t;
        t.start();
    }

    private void log(String msg) {
        logManager.log("MCMgr", msg);
    }

    // ===== Info getters =====

    public static String formatUptime(long ms) {
        // Example: 3,725,000 ms is 3725 s, giving 62 m 5 s and then "1h 2m 5s"; anything under 60
        // s prints only seconds.
        long s = ms / 1000;
        if (s < 60) {
            return s + "s";
        }
        long m = s / 60;
        s = s % 60;
        if (m < 60) {
            return m + "m " + s + "s";
        }
        long h = m / 60;
        m = m % 60;
        return h + "h " + m + "m " + s + "s";
    }

    public boolean isRunning() { return state.get() == ServerState.RUNNING; }
    public boolean isConfigRestartPending() { return configRestartPending.get(); }
    /**
     * Only flagged while RUNNING; the flag is cleared when the next launch begins.
     */
    public void markConfigChanged() {
        if (isRunning()) configRestartPending.set(true);
    }
    public ServerState getState() { return state.get(); }
    public int getPid() { return pid; }
    public int getResolvedPort() { return resolvedPort; }
    public long getStartTime() { return startTime; }
    public int getTotalRestarts() { return totalRestarts; }
    public LogManager getLogManager() { return logManager; }
    public String getUptimeString() {
        // startTime is -1 whenever no process is running, which is shown as "N/A".
        if (startTime < 0) {
            return "N/A";
        }
        return formatUptime(System.currentTimeMillis() - startTime);
    }

    public void shutdown() {
        // Waits up to stopTimeoutSeconds + 10 seconds for the stop latch, and closes the log even
        // if the wait times out or is interrupted.
        stop();
        CountDownLatch latch = stopLatch;
        if (latch != null) {
            try { latch.await(entry.stopTimeoutSeconds + 10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        logManager.close();
    }
}
