/*
 * Boots and runs a process manager for Node.js bots, Python bots and Minecraft servers, along with
 * tunnels, a web dashboard, webhooks and an optional Discord plugin, all configured from
 * config.yml in a data directory. main picks the directory, and start loads the config and builds
 * one manager per configured entry, keyed by lower-cased name. start then schedules delayed
 * auto-starts on a shared background pool and blocks in the console loop. The add, remove and edit
 * methods keep the in-memory maps and the saved config in step, and they push slow start and
 * shutdown work onto the scheduler. shutdown does its work only on the first call, guarded by the
 * running flag, and is also registered as a JVM shutdown hook; it stops every component and then
 * the pool.
 */
package dev.spider.pterowrapper;

import dev.spider.pterowrapper.config.WrapperConfig;
import dev.spider.pterowrapper.console.ConsoleHandler;
import dev.spider.pterowrapper.discord.DiscordBotPlugin;
import dev.spider.pterowrapper.discord.WebhookManager;
import dev.spider.pterowrapper.minecraft.MinecraftServerManager;
import dev.spider.pterowrapper.node.NodeDownloader;
import dev.spider.pterowrapper.node.NodeProcessManager;
import dev.spider.pterowrapper.plugin.PluginLoader;
import dev.spider.pterowrapper.python.PythonDownloader;
import dev.spider.pterowrapper.python.PythonProcessManager;
import dev.spider.pterowrapper.tunnel.TunnelManager;
import dev.spider.pterowrapper.web.DashboardServer;

import java.io.File;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/**
 * PteroWrapper — unified Node.js + Python + Minecraft manager.
 *
 * Folder layout:
 *   [root]/
 *     config.yml
 *     logs/
 *     bots/
 *     runtime/
 *     pterowrapper-plugins/
 */
public class PteroWrapper {

    /**
     * Static handle set by the constructor and cleared at the end of shutdown; volatile so other
     * threads see either the current wrapper or null.
     */
    private static volatile PteroWrapper instance;

    // ── paths ────────────────────────────────────────────────────────────────
    private final File dataDir;

    // ── components ───────────────────────────────────────────────────────────
    private WrapperConfig config;
    private ConsoleHandler consoleHandler;
    private WebhookManager webhookManager;
    private DashboardServer dashboardServer;
    private TunnelManager tunnelManager;
    /**
     * Swapped under this object's lock by reloadDiscordBot and startDiscordBotPlugin; volatile so
     * getDiscordBot and shutdown can read the latest plugin without taking the lock.
     */
    private volatile DiscordBotPlugin discordBot; // set only when an installed plugin is loaded

    // ── shared downloaders ───────────────────────────────────────────────────
    private NodeDownloader  sharedNodeDownloader;
    /**
     * Created once in start and passed to every manager of that language, including ones added
     * later, so all bots of a language share one downloader.
     */
    private PythonDownloader sharedPythonDownloader;

    // ── process managers keyed by bot name ───────────────────────────────────
    private final LinkedHashMap<String, NodeProcessManager>   nodeBots       = new LinkedHashMap<>();
    /**
     * These maps key managers by lower-cased name, so lookups ignore case; LinkedHashMap keeps
     * insertion order, which sets the auto-start order and decides what the getFirst methods
     * return.
     */
    private final LinkedHashMap<String, PythonProcessManager> pythonBots     = new LinkedHashMap<>();
    private final LinkedHashMap<String, MinecraftServerManager> minecraftServers = new LinkedHashMap<>();

    // ── background scheduler ─────────────────────────────────────────────────
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4, r -> {
        // Up to four pooled threads, all with this same name; daemon status means they never keep
        // the JVM alive on their own.
        Thread t = new Thread(r, "PteroWrapper-Scheduler");
        t.setDaemon(true);
        return t;
    });

    /**
     * Cleared by the first shutdown call so that repeat calls, such as the hook after an explicit
     * shutdown, return at once; also exposed through isRunning.
     */
    private volatile boolean running = true;

    // ── constructor ──────────────────────────────────────────────────────────
    public PteroWrapper(File dataDir) {
        // Only records the directory and publishes the instance; nothing is loaded or created
        // until start runs.
        this.dataDir = dataDir;
        instance     = this;
    }

    // ── startup ──────────────────────────────────────────────────────────────
    public void start() {
        // Order matters here: the config must load before anything reads it, the downloaders must
        // exist before bot managers are built, and the maps must be filled before the async
        // startup task and the dashboard use them.
        long startTime = System.currentTimeMillis();
        printBanner();
        log("Starting PteroWrapper v" + getVersion() + "...");

        // Config
        config = new WrapperConfig(new File(dataDir, "config.yml"));
        config.load();
        log("Configuration loaded.");

        // Ensure required folders exist
        new File(dataDir, "bots").mkdirs();
        new File(dataDir, "logs").mkdirs();
        new File(dataDir, "runtime").mkdirs();
        new File(dataDir, "pterowrapper-plugins").mkdirs();

        // Warn if the dashboard is still using the bundled default password
        if (config.isDashboardEnabled() && "changeme".equals(config.getDashboardPassword())) {
            // The test compares against one exact literal, so any other value skips the warning,
            // and a disabled dashboard never warns.
            log("╔═══════════════════════════════════════════════════╗");
            log("║  WARNING: Dashboard is using the default password! ║");
            log("║  Change 'dashboard.password' in config.yml NOW.   ║");
            log("╚═══════════════════════════════════════════════════╝");
        }

        // Webhook manager
        webhookManager = new WebhookManager(this);

        // Shared downloaders
        sharedNodeDownloader   = new NodeDownloader(this);
        sharedPythonDownloader = new PythonDownloader(this);

        // Create Node bot managers (don't start yet)
        for (WrapperConfig.BotEntry entry : config.getNodeBots()) {
            // Managers are built but not started; an entry's autoStart is honored only later by
            // the delayed startup task.
            NodeProcessManager mgr = new NodeProcessManager(this, entry.name, entry.entryFile, entry.env, sharedNodeDownloader);
            mgr.getLogManager().setShowInConsole(entry.showInConsole);
            // Keys are lower-cased, so two entries whose names differ only in case collapse to one
            // manager, with the later entry replacing the earlier one and the count below showing
            // just one.
            nodeBots.put(entry.name.toLowerCase(), mgr);
        }
        log("Loaded " + nodeBots.size() + " Node.js bot(s) from config.");

        // Create Python bot managers (don't start yet)
        for (WrapperConfig.BotEntry entry : config.getPythonBots()) {
            PythonProcessManager mgr = new PythonProcessManager(this, entry.name, entry.entryFile, entry.env, sharedPythonDownloader);
            mgr.getLogManager().setShowInConsole(entry.showInConsole);
            pythonBots.put(entry.name.toLowerCase(), mgr);
        }
        log("Loaded " + pythonBots.size() + " Python bot(s) from config.");

        // Create Minecraft server managers
        for (WrapperConfig.MinecraftEntry entry : config.getMinecraftServers()) {
            minecraftServers.put(entry.name.toLowerCase(), new MinecraftServerManager(this, entry));
        }
        log("Loaded " + minecraftServers.size() + " Minecraft server(s) from config.");

        // Tunnel manager (does NOT start providers yet — autoStartTunnels does that later)
        tunnelManager = new TunnelManager(this);

        // Discord bot
        if (config.isDiscordBotEnabled()) {
            // Runs on the pool so that loading the plugin jar and connecting do not hold up the
            // rest of startup.
            scheduler.submit(this::startDiscordBotPlugin);
        }

        // Web dashboard
        if (config.isDashboardEnabled()) {
            // The dashboard starts synchronously here, before any bot has been started.
            dashboardServer = new DashboardServer(this);
            dashboardServer.start();
        }

        // Startup sequence (async so the main thread can hand off to the console next)
        scheduler.submit(() -> {
            // Delays are in seconds, and a value of 0 or less skips the wait. For example, a Node
            // delay of 5 and a Python delay of 3 make Python bots begin about 8 s after this task
            // starts, plus however long the Node start calls take.
            int nodeDelay = config.getNodeStartupDelay();
            if (nodeDelay > 0) {
                log("[Node] Waiting " + nodeDelay + "s before starting bots...");
                sleep(nodeDelay * 1000L);
                // sleep restores the interrupt flag instead of throwing, so this check is what
                // lets shutdownNow abort the sequence during a wait.
                if (Thread.currentThread().isInterrupted()) return;
            }
            // Iterates a copy taken under the lock, so bots added or removed meanwhile cannot
            // break the loop; each bot's current config entry is looked up by name, and a bot
            // whose entry is gone is skipped.
            for (NodeProcessManager mgr : snapshot(nodeBots.values())) {
                WrapperConfig.BotEntry entry = findNodeBotEntry(mgr.getBotName());
                if (entry != null && entry.autoStart) {
                    mgr.start();
                }
            }

            int pyDelay = config.getPythonStartupDelay();
            if (pyDelay > 0) {
                log("[Python] Waiting " + pyDelay + "s before starting bots...");
                sleep(pyDelay * 1000L);
                if (Thread.currentThread().isInterrupted()) return;
            }
            for (PythonProcessManager mgr : snapshot(pythonBots.values())) {
                WrapperConfig.BotEntry entry = findPythonBotEntry(mgr.getBotName());
                if (entry != null && entry.autoStart) {
                    mgr.start();
                }
            }

            // Minecraft servers next, then the configured tunnels.
            for (MinecraftServerManager mgr : snapshot(minecraftServers.values())) {
                // Same pattern for servers; an entry removed from config since the map was filled
                // yields null, and that server is not started.
                WrapperConfig.MinecraftEntry entry = findMinecraftEntry(mgr.getName());
                if (entry != null && entry.autoStart) {
                    log("[Minecraft] Auto-starting server '" + mgr.getName() + "'...");
                    mgr.start();
                }
            }
            // Tunnels are started only after every auto-start server call has been issued.
            tunnelManager.autoStartTunnels();
        });

        // Shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "PteroWrapper-Shutdown"));

        // The elapsed time covers only the synchronous part of startup, while bots and servers may
        // still be starting on the pool. For example, 1234 ms prints "Done (1.234s)!".
        double elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
        log(String.format("Done (%.3fs)! For help, type \"help\"", elapsedSeconds));

        // Console loop — blocks the main thread
        consoleHandler = new ConsoleHandler(this);
        // Blocks the main thread until the console loop returns, so start does not return before
        // then.
        consoleHandler.run();
    }

    // ── shutdown ─────────────────────────────────────────────────────────────
    public void shutdown() {
        if (!running) return;
        running = false;
        log("Shutting down PteroWrapper...");

        // Stops bots, then servers, then tunnels, Discord, dashboard and webhooks, each on the
        // calling thread, before the pool is interrupted.
        for (NodeProcessManager mgr : nodeBots.values()) {
            mgr.shutdown();
        }
        for (PythonProcessManager mgr : pythonBots.values()) {
            mgr.shutdown();
        }
        for (MinecraftServerManager mgr : minecraftServers.values()) {
            mgr.shutdown();
        }
        if (tunnelManager != null) tunnelManager.stopAll();
        if (discordBot != null) discordBot.shutdown();
        if (dashboardServer != null) dashboardServer.stop();
        if (webhookManager != null) webhookManager.shutdown();

        // shutdownNow interrupts running pool tasks, including a startup sequence that is still
        // sleeping, and drops queued ones such as pending starts.
        scheduler.shutdownNow();
        log("PteroWrapper stopped. Goodbye!");
        instance = null;
    }

    // ── bot management ───────────────────────────────────────────────────────

    public synchronized boolean addNodeBot(WrapperConfig.BotEntry entry) {
        // Returns false and changes nothing when a bot with the same name, ignoring case, exists.
        // Otherwise it registers the manager, saves the config and starts the bot on the pool,
        // whatever entry.autoStart says.
        if (nodeBots.containsKey(entry.name.toLowerCase())) return false;
        NodeProcessManager mgr = new NodeProcessManager(this, entry.name, entry.entryFile, entry.env, sharedNodeDownloader);
        mgr.getLogManager().setShowInConsole(entry.showInConsole);
        nodeBots.put(entry.name.toLowerCase(), mgr);
        config.addNodeBot(entry);
        config.save();
        scheduler.submit(mgr::start);
        return true;
    }

    public synchronized boolean removeNodeBot(String name) {
        // The map entry is removed first so the name is free at once; the process shuts down later
        // on the pool, while this call returns as soon as the config is saved.
        NodeProcessManager mgr = nodeBots.remove(name.toLowerCase());
        if (mgr == null) return false;
        scheduler.submit(mgr::shutdown);
        config.removeNodeBot(name);
        config.save();
        return true;
    }

    public synchronized boolean editNodeBot(String oldName, WrapperConfig.BotEntry newEntry) {
        NodeProcessManager old = nodeBots.get(oldName.toLowerCase());
        if (old == null) return false;
        // Rejects a rename onto another existing bot but allows a change of case alone. For
        // example, editing 'Alpha' to 'alpha' passes this check and replaces the entry in place.
        if (!oldName.equalsIgnoreCase(newEntry.name) && nodeBots.containsKey(newEntry.name.toLowerCase())) return false;
        // Captured before the shutdown is queued; only a bot that was RUNNING or STARTING is
        // restarted, so a stopped bot stays stopped with its new settings.
        boolean wasRunning = (old.getState() == NodeProcessManager.BotState.RUNNING
                           || old.getState() == NodeProcessManager.BotState.STARTING);
        // The Future lets the restart below wait until the old process has finished shutting down,
        // so the old and new processes never run together.
        Future<?> oldStopped = scheduler.submit(old::shutdown);
        nodeBots.remove(oldName.toLowerCase());

        NodeProcessManager mgr = new NodeProcessManager(this, newEntry.name, newEntry.entryFile, newEntry.env, sharedNodeDownloader);
        mgr.getLogManager().setShowInConsole(newEntry.showInConsole);
        nodeBots.put(newEntry.name.toLowerCase(), mgr);
        config.editNodeBot(oldName, newEntry);
        config.save();

        // awaitQuietly ignores any failure of the old shutdown, so the new manager starts even if
        // stopping threw.
        if (wasRunning) scheduler.submit(() -> { awaitQuietly(oldStopped); mgr.start(); });
        return true;
    }

    public synchronized boolean addPythonBot(WrapperConfig.BotEntry entry) {
        // Same rules as addNodeBot, but for Python bots and the shared Python downloader.
        if (pythonBots.containsKey(entry.name.toLowerCase())) return false;
        PythonProcessManager mgr = new PythonProcessManager(this, entry.name, entry.entryFile, entry.env, sharedPythonDownloader);
        mgr.getLogManager().setShowInConsole(entry.showInConsole);
        pythonBots.put(entry.name.toLowerCase(), mgr);
        config.addPythonBot(entry);
        config.save();
        scheduler.submit(mgr::start);
        return true;
    }

    public synchronized boolean removePythonBot(String name) {
        PythonProcessManager mgr = pythonBots.remove(name.toLowerCase());
        if (mgr == null) return false;
        scheduler.submit(mgr::shutdown);
        config.removePythonBot(name);
        config.save();
        return true;
    }

    public synchronized boolean editPythonBot(String oldName, WrapperConfig.BotEntry newEntry) {
        // Mirrors editNodeBot step for step: check the names, capture the state, queue the
        // shutdown, swap the manager, save, then restart after the old shutdown ends.
        PythonProcessManager old = pythonBots.get(oldName.toLowerCase());
        if (old == null) return false;
        if (!oldName.equalsIgnoreCase(newEntry.name) && pythonBots.containsKey(newEntry.name.toLowerCase())) return false;
        boolean wasRunning = (old.getState() == PythonProcessManager.BotState.RUNNING
                           || old.getState() == PythonProcessManager.BotState.STARTING);
        Future<?> oldStopped = scheduler.submit(old::shutdown);
        pythonBots.remove(oldName.toLowerCase());

        PythonProcessManager mgr = new PythonProcessManager(this, newEntry.name, newEntry.entryFile, newEntry.env, sharedPythonDownloader);
        mgr.getLogManager().setShowInConsole(newEntry.showInConsole);
        pythonBots.put(newEntry.name.toLowerCase(), mgr);
        config.editPythonBot(oldName, newEntry);
        config.save();

        if (wasRunning) scheduler.submit(() -> { awaitQuietly(oldStopped); mgr.start(); });
        return true;
    }

    public synchronized boolean addMinecraftServer(WrapperConfig.MinecraftEntry entry) {
        if (minecraftServers.containsKey(entry.name.toLowerCase())) return false;
        MinecraftServerManager mgr = new MinecraftServerManager(this, entry);
        minecraftServers.put(entry.name.toLowerCase(), mgr);
        config.addMinecraftServer(entry);
        config.save();
        // Unlike the bot add methods, a new server starts only when its entry has autoStart set.
        if (entry.autoStart) scheduler.submit(mgr::start);
        return true;
    }

    public synchronized boolean removeMinecraftServer(String name) {
        MinecraftServerManager mgr = minecraftServers.remove(name.toLowerCase());
        if (mgr == null) return false;
        scheduler.submit(mgr::shutdown);
        config.removeMinecraftServer(name);
        config.save();
        return true;
    }

    public synchronized boolean editMinecraftServer(String oldName, WrapperConfig.MinecraftEntry newEntry) {
        MinecraftServerManager old = minecraftServers.get(oldName.toLowerCase());
        if (old == null) return false;
        if (!oldName.equalsIgnoreCase(newEntry.name) && minecraftServers.containsKey(newEntry.name.toLowerCase())) return false;
        // Servers report running through isRunning rather than a state value, so a server that is
        // still starting counts only if isRunning says so.
        boolean wasRunning = old.isRunning();
        Future<?> oldStopped = scheduler.submit(old::shutdown);
        minecraftServers.remove(oldName.toLowerCase());

        MinecraftServerManager mgr = new MinecraftServerManager(this, newEntry);
        minecraftServers.put(newEntry.name.toLowerCase(), mgr);
        config.editMinecraftServer(oldName, newEntry);
        config.save();

        if (wasRunning) scheduler.submit(() -> { awaitQuietly(oldStopped); mgr.start(); });
        return true;
    }

    private WrapperConfig.BotEntry findNodeBotEntry(String name) {
        // Reads the live config list on every call and matches ignoring case; returns the first
        // match, or null when none exists.
        return config.getNodeBots().stream()
                .filter(e -> e.name.equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    private WrapperConfig.BotEntry findPythonBotEntry(String name) {
        return config.getPythonBots().stream()
                .filter(e -> e.name.equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    private WrapperConfig.MinecraftEntry findMinecraftEntry(String name) {
        return config.getMinecraftServers().stream()
                .filter(e -> e.name.equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    // ── banner ───────────────────────────────────────────────────────────────
    private void printBanner() {
        System.out.println();
        System.out.println("  ╔══════════════════════════════════════════════╗");
        System.out.println("  ║          ⚡ PteroWrapper v" + getVersion() + "              ║");
        System.out.println("  ║     Unified Process Manager for Pterodactyl  ║");
        System.out.println("  ╚══════════════════════════════════════════════╝");
        System.out.println();
    }

    // ── utility ──────────────────────────────────────────────────────────────
    public static void sleep(long ms) {
        // Never throws on interrupt; it restores the flag instead, so callers that must stop have
        // to check isInterrupted themselves.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static void awaitQuietly(Future<?> task) {
        // Blocks until the task ends; interruption, cancellation and any exception thrown by the
        // task are all ignored.
        try { task.get(); } catch (Exception ignored) {}
    }

    private synchronized <T> List<T> snapshot(Collection<T> values) {
        // Synchronized on the wrapper, the same lock the add, remove and edit methods hold, so the
        // copy never sees a map halfway through a change.
        return new ArrayList<>(values);
    }

    public void log(String msg) {
        // Prefixes local wall-clock time as HH:mm:ss and writes straight to standard output, not
        // to any bot's log.
        String ts = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        System.out.println("[" + ts + "] [PteroWrapper] " + msg);
    }

    // ── getters ──────────────────────────────────────────────────────────────
    public static PteroWrapper getInstance()               { return instance; }
    public File               getDataDir()                 { return dataDir; }
    public WrapperConfig      getConfig()                  { return config; }
    public WebhookManager     getWebhookManager()          { return webhookManager; }
    public DashboardServer    getDashboardServer()         { return dashboardServer; }
    public TunnelManager      getTunnelManager()           { return tunnelManager; }
    public DiscordBotPlugin   getDiscordBot()              { return discordBot; }
    /** Reloads the Discord bot plugin to pick up new token/guild ID settings. */
    public synchronized void reloadDiscordBot() {
        // Clears the field before shutting the old plugin down, so readers stop using it at once;
        // the new start runs on the pool and may finish after this method returns.
        DiscordBotPlugin old = discordBot;
        discordBot = null;
        if (old != null) old.shutdown();
        if (config.isDiscordBotEnabled()) scheduler.submit(this::startDiscordBotPlugin);
    }

    private void startDiscordBotPlugin() {
        String token = config.getDiscordBotToken();
        String guildId = config.getDiscordBotGuildId();
        // isBlank treats whitespace-only values as missing, so both settings need real text before
        // any plugin is loaded.
        if (token.isBlank() || guildId.isBlank()) {
            log("[Discord Bot] Enabled but token/guild ID missing — not starting.");
            return;
        }
        File pluginsDir = new File(dataDir, "pterowrapper-plugins");
        DiscordBotPlugin plugin = PluginLoader.loadDiscordPlugin(pluginsDir, this);
        // A null result means no plugin could be loaded from the folder, and the field is left
        // unchanged.
        if (plugin == null) {
            log("[Discord Bot] Enabled, but the Discord plugin isn't installed. Download it from the "
                    + "dashboard's Settings tab, or place discord-plugin.jar in " + pluginsDir.getPath()
                    + " yourself, then re-save these settings.");
            return;
        }
        // The plugin is started before it is published; the swap happens under the lock, and
        // whichever plugin it displaces is shut down outside the lock.
        plugin.start(token, guildId);
        DiscordBotPlugin replaced;
        synchronized (this) { replaced = discordBot; discordBot = plugin; }
        if (replaced != null) replaced.shutdown(); // a reload's start ran alongside this one
    }
    
    public NodeDownloader     getNodeDownloader()          { return sharedNodeDownloader; }
    public PythonDownloader   getPythonDownloader()        { return sharedPythonDownloader; }
    public ScheduledExecutorService getScheduler()         { return scheduler; }
    public boolean            isRunning()                  { return running; }

    public String getVersion() {
        // Reads the Implementation-Version entry of the package manifest; when it is absent, for
        // example outside a packaged jar, a fixed fallback string is returned.
        String v = getClass().getPackage().getImplementationVersion();
        return v != null ? v : "1.1.0";
    }

    // ── bot manager access by name ───────────────────────────────────────────
    /** Returns manager for named node bot, or null. */
    public NodeProcessManager getNodeManager(String name) {
        // The name is lower-cased to match the map keys, so any casing finds the bot.
        return nodeBots.get(name.toLowerCase());
    }

    /** First (default) node manager, or null if none. */
    public NodeProcessManager getFirstNodeManager() {
        // With insertion order this is the first bot read from config, or the earliest one added
        // if the config had none.
        return nodeBots.isEmpty() ? null : nodeBots.values().iterator().next();
    }

    public Map<String, NodeProcessManager> getAllNodeManagers() {
        // A read-only view, not a copy, so it reflects later adds and removes.
        return Collections.unmodifiableMap(nodeBots);
    }

    /** Returns manager for named python bot, or null. */
    public PythonProcessManager getPythonManager(String name) {
        return pythonBots.get(name.toLowerCase());
    }

    /** First (default) python manager, or null if none. */
    public PythonProcessManager getFirstPythonManager() {
        return pythonBots.isEmpty() ? null : pythonBots.values().iterator().next();
    }

    public Map<String, PythonProcessManager> getAllPythonManagers() {
        return Collections.unmodifiableMap(pythonBots);
    }

    /** Returns manager for named Minecraft server, or null. */
    public MinecraftServerManager getMinecraftManager(String name) {
        // Same case-insensitive lookup as the bot getters, returning null for an unknown name.
        return minecraftServers.get(name.toLowerCase());
    }

    /** First Minecraft server, or null if none. */
    public MinecraftServerManager getFirstMinecraftManager() {
        // Insertion order makes this the first server from config, or the earliest one added.
        return minecraftServers.isEmpty() ? null : minecraftServers.values().iterator().next();
    }

    public Map<String, MinecraftServerManager> getAllMinecraftManagers() {
        // A live read-only view of the server map, changing as servers are added or removed.
        return Collections.unmodifiableMap(minecraftServers);
    }

    // ── entry point ──────────────────────────────────────────────────────────
    public static void main(String[] args) {
        // Defaults to the process's working directory when no flag is given.
        File dataDir = new File(System.getProperty("user.dir"));

        // Optional: --data-dir <path>
        for (int i = 0; i < args.length - 1; i++) {
            if ("--data-dir".equals(args[i])) {
                dataDir = new File(args[i + 1]);
                break;
            }
        }

        PteroWrapper wrapper = new PteroWrapper(dataDir);
        wrapper.start();
    }
}
