/*
 * Reads operator commands from standard input one line at a time and passes each to the wrapper's
 * managers for Node.js bots, Python bots, Minecraft servers, tunnels, the playit account link and
 * the web dashboard. run loops until the wrapper stops or input ends, and handleCommand splits
 * each line into at most three tokens and routes on the first. Each handler checks the second
 * token before it looks up a target, so an invalid action never reaches a manager. Start, stop and
 * kill for bots and servers go through the wrapper's scheduler, while restart and tunnel actions
 * are called directly on the console thread. The only mutable state is the current playit claim
 * session: claim writes it, unlink clears it from a scheduler task, and status reads it.
 */
package dev.spider.pterowrapper.console;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.minecraft.MinecraftServerManager;
import dev.spider.pterowrapper.node.NodeProcessManager;
import dev.spider.pterowrapper.playit.PlayitClaimSession;
import dev.spider.pterowrapper.python.PythonProcessManager;
import dev.spider.pterowrapper.tunnel.TunnelInstance;
import dev.spider.pterowrapper.tunnel.TunnelManager;
import dev.spider.pterowrapper.util.Errors;
import dev.spider.pterowrapper.web.DashboardServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Holds no processes or settings of its own; every lookup and action goes through the PteroWrapper
 * given to the constructor, so the handler must be built after the wrapper can return its
 * managers.
 */
public class ConsoleHandler {
    private final PteroWrapper wrapper;

    // Holds an in-progress playit claim so "tunnel playit status" can report it.
    private volatile PlayitClaimSession activeClaimSession;

    public ConsoleHandler(PteroWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * Blocks on standard input for the life of the wrapper, so it should run on a thread that is
     * allowed to block. The reader is closed when the loop ends, which also closes System.in.
     */
    public void run() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            // isRunning is checked before each blocking readLine, so a shutdown started elsewhere
            // is only noticed once another line arrives or the stream ends; a null from readLine
            // (end of input) ends the loop.
            while (wrapper.isRunning() && (line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                try {
                    // Failures are caught per command, so one bad command is logged and the loop
                    // keeps reading.
                    handleCommand(line);
                } catch (Exception e) {
                    wrapper.log("[ERROR] Command failed: " + Errors.describe(e));
                }
            }
        } catch (Exception e) {
            // Stream errors are only reported while the wrapper is still running, which keeps
            // errors raised by the input closing during shutdown out of the log.
            if (wrapper.isRunning()) {
                wrapper.log("[WARN] Console input stream closed: " + Errors.describe(e));
            }
        }
    }

    private void handleCommand(String input) {
        // The limit of 3 keeps everything after the second word as one token: "mc send say hello
        // world" gives ["mc", "send", "say hello world"], which lets mc send pass a full command.
        // A name with spaces, such as "node start my bot", arrives as "my bot".
        String[] parts = input.split("\\s+", 3);
        // Only the command word is lower-cased here; names and the text for mc send keep their
        // original case.
        String cmd = parts[0].toLowerCase();

        switch (cmd) {
            case "help"      -> printHelp();
            case "status"    -> printStatus();
            case "node"      -> handleNode(parts);
            case "py", "python" -> handlePython(parts);
            case "mc", "minecraft" -> handleMinecraft(parts);
            case "tunnel"    -> handleTunnel(parts);
            case "dashboard" -> handleDashboard(parts);
            case "reload"    -> {
                // The config is re-read on the console thread before the tunnel reload is queued,
                // so the tunnels see the new values. The log line below prints before the tunnels
                // have finished re-syncing.
                wrapper.getConfig().load();
                wrapper.getScheduler().submit(() -> {
                    wrapper.getTunnelManager().reload();
                });
                wrapper.log("Configuration reloaded. Tunnels are re-syncing...");
            }
            case "stop", "exit", "end" -> {
                wrapper.log("Stopping wrapper...");
                // shutdown runs first so services are stopped, then System.exit ends the JVM, so
                // the read loop never resumes after this command.
                wrapper.shutdown();
                System.exit(0);
            }
            default -> wrapper.log("Unknown command: '" + cmd + "'. Type 'help' for commands.");
        }
    }

    // ── Help ─────────────────────────────────────────────────────────────────

    private void printHelp() {
        wrapper.log("╔═══════════════════════════════════════════════════════╗");
        wrapper.log("║                PteroWrapper Commands                 ║");
        wrapper.log("╠═══════════════════════════════════════════════════════╣");
        wrapper.log("║  status                    Show all services         ║");
        wrapper.log("║  node start|stop|restart|list|status [name]          ║");
        wrapper.log("║  py start|stop|restart|list|status [name]            ║");
        wrapper.log("║  mc start|stop|kill|restart|list|status|send [name]  ║");
        wrapper.log("║  tunnel start|stop|restart|list [name]               ║");
        wrapper.log("║  tunnel playit claim|status|unlink                   ║");
        wrapper.log("║  dashboard restart         Restart web dashboard     ║");
        wrapper.log("║  dashboard 2fa disable     Disable stuck 2FA         ║");
        wrapper.log("║  reload                    Reload config             ║");
        wrapper.log("║  stop                      Stop wrapper              ║");
        wrapper.log("╚═══════════════════════════════════════════════════════╝");
    }

    // ── Status ───────────────────────────────────────────────────────────────

    private void printStatus() {
        // Prints one line per configured service in the order the wrapper's maps and the tunnel
        // collection return them, with a placeholder line for any empty group.
        wrapper.log("━━━ Services Status ━━━");

        Map<String, NodeProcessManager> nodeBots = wrapper.getAllNodeManagers();
        if (nodeBots.isEmpty()) {
            wrapper.log("  [Node.js] No bots configured");
        } else {
            for (NodeProcessManager mgr : nodeBots.values()) {
                // The PID suffix appears only when getPid is above 0, so a stopped bot shows just
                // its state and uptime.
                wrapper.log("  [Node.js] " + mgr.getBotName() + " → " + mgr.getState()
                        + (mgr.getPid() > 0 ? " (PID " + mgr.getPid() + ")" : "")
                        + " | Uptime: " + mgr.getUptimeString());
            }
        }

        Map<String, PythonProcessManager> pyBots = wrapper.getAllPythonManagers();
        if (pyBots.isEmpty()) {
            wrapper.log("  [Python]  No bots configured");
        } else {
            for (PythonProcessManager mgr : pyBots.values()) {
                wrapper.log("  [Python]  " + mgr.getBotName() + " → " + mgr.getState()
                        + (mgr.getPid() > 0 ? " (PID " + mgr.getPid() + ")" : "")
                        + " | Uptime: " + mgr.getUptimeString());
            }
        }

        Map<String, MinecraftServerManager> mcServers = wrapper.getAllMinecraftManagers();
        if (mcServers.isEmpty()) {
            wrapper.log("  [MC]      No servers configured");
        } else {
            for (MinecraftServerManager mc : mcServers.values()) {
                // Minecraft entries use isRunning to choose between a full RUNNING line with PID
                // and uptime and a bare STOPPED, rather than printing getState.
                wrapper.log("  [MC]      " + mc.getName() + " → "
                        + (mc.isRunning() ? ("RUNNING (PID " + mc.getPid() + ") | Uptime: " + mc.getUptimeString()) : "STOPPED"));
            }
        }

        Collection<TunnelInstance> tunnels = wrapper.getTunnelManager().getAllTunnels();
        if (tunnels.isEmpty()) {
            wrapper.log("  [Tunnel]  No tunnels configured");
        } else {
            for (TunnelInstance t : tunnels) {
                // A tunnel without a public URL yet, meaning getPublicUrl returns null, gets no
                // arrow suffix.
                String url = t.getPublicUrl() != null ? " → " + t.getPublicUrl() : "";
                wrapper.log("  [Tunnel]  " + t.getName() + " → " + t.getState() + " (:" + t.getPort() + ")" + url);
            }
        }

        // The dashboard is shown as running whenever the wrapper holds a DashboardServer instance,
        // and the port comes from the config rather than from the server.
        wrapper.log("  [Dash]    " + (wrapper.getDashboardServer() != null ? "RUNNING on :" + wrapper.getConfig().getDashboardPort() : "DISABLED"));
    }

    // ── Node.js ──────────────────────────────────────────────────────────────

    private void handleNode(String[] parts) {
        if (parts.length < 2) { wrapper.log("Usage: node <start|stop|restart|list|status> [name]"); return; }
        String action = parts[1].toLowerCase();

        // list is handled before validation because it needs no target and prints every configured
        // bot.
        if ("list".equals(action)) {
            Map<String, NodeProcessManager> bots = wrapper.getAllNodeManagers();
            if (bots.isEmpty()) { wrapper.log("[Node] No bots configured."); return; }
            for (NodeProcessManager mgr : bots.values()) {
                wrapper.log("[Node] " + mgr.getBotName() + " | " + mgr.getState() + " | " + mgr.getEntryFilePath());
            }
            return;
        }

        switch (action) {
            // The empty cases only let valid actions through; anything else prints usage and
            // returns before a manager is looked up.
            case "start", "stop", "restart", "status" -> { }
            default -> { wrapper.log("Usage: node <start|stop|restart|list|status> [name]"); return; }
        }

        String name = parts.length > 2 ? parts[2] : null;
        // Without a name the first manager is used, so "node start" on a setup with bots
        // configured starts whichever bot getFirstNodeManager returns, and a null from either
        // lookup leads to the not-found message.
        NodeProcessManager mgr = name != null ? wrapper.getNodeManager(name) : wrapper.getFirstNodeManager();
        if (mgr == null) { wrapper.log("[Node] Bot not found: " + (name != null ? name : "(none configured)")); return; }

        switch (action) {
            case "start"   -> { wrapper.log("[Node] Starting " + mgr.getBotName() + "..."); wrapper.getScheduler().submit(mgr::start); }
            case "stop"    -> { wrapper.log("[Node] Stopping " + mgr.getBotName() + "..."); wrapper.getScheduler().submit(mgr::stop); }
            // Unlike start and stop, restart is called directly, so any time it spends happens on
            // the console thread before the next command is read.
            case "restart" -> { wrapper.log("[Node] Restarting " + mgr.getBotName() + "..."); mgr.restart(); }
            case "status"  -> wrapper.log("[Node] " + mgr.getBotName() + " | State: " + mgr.getState()
                    + " | PID: " + mgr.getPid() + " | Uptime: " + mgr.getUptimeString()
                    + " | Restarts: " + mgr.getTotalRestarts());
        }
    }

    // ── Python ───────────────────────────────────────────────────────────────

    private void handlePython(String[] parts) {
        // Follows the same steps as handleNode (list, validate, resolve by name or first, act),
        // but against the Python managers.
        if (parts.length < 2) { wrapper.log("Usage: py <start|stop|restart|list|status> [name]"); return; }
        String action = parts[1].toLowerCase();

        if ("list".equals(action)) {
            Map<String, PythonProcessManager> bots = wrapper.getAllPythonManagers();
            if (bots.isEmpty()) { wrapper.log("[Python] No bots configured."); return; }
            for (PythonProcessManager mgr : bots.values()) {
                wrapper.log("[Python] " + mgr.getBotName() + " | " + mgr.getState() + " | " + mgr.getEntryFilePath());
            }
            return;
        }

        switch (action) {
            case "start", "stop", "restart", "status" -> { }
            default -> { wrapper.log("Usage: py <start|stop|restart|list|status> [name]"); return; }
        }

        String name = parts.length > 2 ? parts[2] : null;
        PythonProcessManager mgr = name != null ? wrapper.getPythonManager(name) : wrapper.getFirstPythonManager();
        if (mgr == null) { wrapper.log("[Python] Bot not found: " + (name != null ? name : "(none configured)")); return; }

        switch (action) {
            case "start"   -> { wrapper.log("[Python] Starting " + mgr.getBotName() + "..."); wrapper.getScheduler().submit(mgr::start); }
            case "stop"    -> { wrapper.log("[Python] Stopping " + mgr.getBotName() + "..."); wrapper.getScheduler().submit(mgr::stop); }
            case "restart" -> { wrapper.log("[Python] Restarting " + mgr.getBotName() + "..."); mgr.restart(); }
            case "status"  -> wrapper.log("[Python] " + mgr.getBotName() + " | State: " + mgr.getState()
                    + " | PID: " + mgr.getPid() + " | Uptime: " + mgr.getUptimeString()
                    + " | Restarts: " + mgr.getTotalRestarts());
        }
    }

    // ── Minecraft ────────────────────────────────────────────────────────────

    private void handleMinecraft(String[] parts) {
        if (parts.length < 2) { wrapper.log("Usage: mc <start|stop|kill|restart|list|status|send> [name/command]"); return; }
        String action = parts[1].toLowerCase();

        if ("list".equals(action)) {
            Map<String, MinecraftServerManager> servers = wrapper.getAllMinecraftManagers();
            if (servers.isEmpty()) { wrapper.log("[MC] No servers configured."); return; }
            for (MinecraftServerManager mgr : servers.values()) {
                wrapper.log("[MC] " + mgr.getName() + " | " + mgr.getState());
            }
            return;
        }

        // send always targets the first server, since parts[2] is the command text and not a name.
        // A false return from sendCommand is reported as the server not running.
        if ("send".equals(action)) {
            if (parts.length < 3) { wrapper.log("Usage: mc send <command>"); return; }
            MinecraftServerManager mc = wrapper.getFirstMinecraftManager();
            if (mc == null) { wrapper.log("[MC] No servers configured."); return; }
            if (mc.sendCommand(parts[2])) wrapper.log("[MC] Sent: " + parts[2]);
            else wrapper.log("[MC] Server '" + mc.getName() + "' is not running.");
            return;
        }

        switch (action) {
            // kill is accepted here alongside the bot actions; like start and stop, it is handed
            // to the scheduler below.
            case "start", "stop", "kill", "restart", "status" -> { }
            default -> { wrapper.log("Usage: mc <start|stop|kill|restart|list|status|send> [name/command]"); return; }
        }

        String name = parts.length > 2 ? parts[2] : null;
        MinecraftServerManager mc = name != null ? wrapper.getMinecraftManager(name) : wrapper.getFirstMinecraftManager();
        if (mc == null) { wrapper.log("[MC] Server not found: " + (name != null ? name : "(none configured)")); return; }

        switch (action) {
            case "start"   -> { wrapper.log("[MC] Starting " + mc.getName() + "..."); wrapper.getScheduler().submit(mc::start); }
            case "stop"    -> { wrapper.log("[MC] Stopping " + mc.getName() + "..."); wrapper.getScheduler().submit(mc::stop); }
            case "kill"    -> { wrapper.log("[MC] Force-killing " + mc.getName() + "..."); wrapper.getScheduler().submit(mc::kill); }
            case "restart" -> { wrapper.log("[MC] Restarting " + mc.getName() + "..."); mc.restart(); }
            case "status"  -> wrapper.log("[MC] " + mc.getName() + " | State: " + mc.getState()
                    + " | PID: " + mc.getPid() + " | Uptime: " + mc.getUptimeString()
                    + " | Restarts: " + mc.getTotalRestarts());
        }
    }

    // ── Tunnel ───────────────────────────────────────────────────────────────

    private void handleTunnel(String[] parts) {
        // Tunnel actions other than list need an explicit name and have no first-tunnel fallback.
        // The boolean from each TunnelManager call decides between the action message and the
        // not-found message.
        if (parts.length < 2) { wrapper.log("Usage: tunnel <start|stop|restart|list|playit> [name]"); return; }
        String action = parts[1].toLowerCase();
        TunnelManager tm = wrapper.getTunnelManager();

        switch (action) {
            case "list" -> {
                Collection<TunnelInstance> tunnels = tm.getAllTunnels();
                if (tunnels.isEmpty()) { wrapper.log("[Tunnel] No tunnels configured."); return; }
                for (TunnelInstance t : tunnels) {
                    String url = t.getPublicUrl() != null ? " → " + t.getPublicUrl() : "";
                    wrapper.log("[Tunnel] " + t.getName() + " | " + t.getState() + " | :" + t.getPort() + " | " + t.getProviderName() + url);
                }
            }
            case "start" -> {
                if (parts.length < 3) { wrapper.log("Usage: tunnel start <name>"); return; }
                if (tm.startTunnel(parts[2])) wrapper.log("[Tunnel] Starting " + parts[2] + "...");
                else wrapper.log("[Tunnel] Tunnel not found: " + parts[2]);
            }
            case "stop" -> {
                if (parts.length < 3) { wrapper.log("Usage: tunnel stop <name>"); return; }
                if (tm.stopTunnel(parts[2])) wrapper.log("[Tunnel] Stopping " + parts[2] + "...");
                else wrapper.log("[Tunnel] Tunnel not found: " + parts[2]);
            }
            case "restart" -> {
                if (parts.length < 3) { wrapper.log("Usage: tunnel restart <name>"); return; }
                if (tm.restartTunnel(parts[2])) wrapper.log("[Tunnel] Restarting " + parts[2] + "...");
                else wrapper.log("[Tunnel] Tunnel not found: " + parts[2]);
            }
            // The whole token array is passed on, so the playit subcommand is read from parts[2].
            case "playit" -> handlePlayit(parts);
            default -> wrapper.log("Usage: tunnel <start|stop|restart|list|playit> [name]");
        }
    }

    private void handlePlayit(String[] parts) {
        // A missing subcommand becomes an empty string, which falls through to the usage message.
        String sub = parts.length > 2 ? parts[2].toLowerCase() : "";
        switch (sub) {
            case "claim" -> {
                // Already an active or pending claim — show it instead of starting another
                PlayitClaimSession existing = activeClaimSession;
                // A stored session blocks a new claim only while it is PENDING, WAITING_FOR_VISIT
                // or WAITING_FOR_APPROVAL and not stale. The switch is only reached when existing
                // is non-null, because && short-circuits, and any other status lets a fresh claim
                // replace it.
                boolean alreadyActive = existing != null
                        && switch (existing.getStatus()) {
                            case PENDING, WAITING_FOR_VISIT, WAITING_FOR_APPROVAL -> !existing.isStale();
                            default -> false;
                        };
                if (alreadyActive) {
                    wrapper.log("[playit] Claim already in progress: " + existing.getUrl());
                    return;
                }
                // The new session replaces the field before start is called. Its URL is read after
                // start and shown to the operator.
                PlayitClaimSession session = new PlayitClaimSession(wrapper);
                activeClaimSession = session;
                session.start();
                wrapper.log("[playit] Open this link to link your account: " + session.getUrl());
                wrapper.log("[playit] Run 'tunnel playit status' to check progress.");
            }
            case "status" -> {
                PlayitClaimSession session = activeClaimSession;
                // Linking is judged only by a non-blank playit secret key in the config. When a
                // session exists its status and message take priority, so after a claim, status
                // reports the session rather than "Account linked."
                boolean linked = !wrapper.getConfig().getPlayitSecretKey().isBlank();
                if (!linked && session == null) {
                    wrapper.log("[playit] Not linked. Run 'tunnel playit claim' to link an account.");
                } else if (session != null) {
                    wrapper.log("[playit] " + session.getStatus() + " — " + session.getMessage());
                } else {
                    wrapper.log("[playit] Account linked.");
                }
            }
            // The whole unlink runs as a scheduler task, so the command returns at once and both
            // log lines come from that task. The session field is cleared only after unlinkPlayit
            // returns.
            case "unlink" -> wrapper.getScheduler().submit(() -> {
                wrapper.log("[playit] Unlinking account...");
                tm().unlinkPlayit();

                // Clear stale claim session so 'tunnel playit status' is accurate
                activeClaimSession = null;

                wrapper.log("[playit] Account unlinked.");
            });
            default -> wrapper.log("Usage: tunnel playit <claim|status|unlink>");
        }
    }

    /**
     * Reads the tunnel manager from the wrapper on each call instead of caching it.
     */
    private TunnelManager tm() { return wrapper.getTunnelManager(); }

    // ── Dashboard ────────────────────────────────────────────────────────────

    private void handleDashboard(String[] parts) {
        if (parts.length < 2) { wrapper.log("Usage: dashboard <restart|2fa disable>"); return; }
        String sub = parts[1].toLowerCase();
        if ("restart".equals(sub)) {
            DashboardServer dash = wrapper.getDashboardServer();
            // Stop, a 500 ms pause, then start all run on the console thread, so no other command
            // is read for at least half a second. When the wrapper has no DashboardServer, only
            // the disabled message is logged.
            if (dash != null) { dash.stop(); PteroWrapper.sleep(500L); dash.start(); wrapper.log("[Dashboard] Restarted."); }
            else wrapper.log("[Dashboard] Dashboard is disabled.");
        } else if ("2fa".equals(sub)) {
            // parts[2] must be "disable" in any case. Because it holds the rest of the line,
            // "dashboard 2fa disable now" gives "disable now" and prints usage instead.
            if (parts.length < 3 || !"disable".equals(parts[2].toLowerCase())) {
                wrapper.log("Usage: dashboard 2fa disable"); return;
            }
            // Passes an empty TOTP value and false to the config; the log line below tells the
            // operator that password-only login applies from now on.
            wrapper.getConfig().setTotp("", false);
            wrapper.log("[Dashboard] 2FA disabled. Password-only login is now in effect.");
        }
    }
}
