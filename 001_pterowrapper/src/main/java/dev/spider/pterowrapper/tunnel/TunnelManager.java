/*
 * Keeps a registry of tunnel instances for three providers (ngrok, cloudflared, playit), built
 * from config entries and written back to config after add, edit and delete. Start paths first
 * make sure the provider binary is installed, then inject its path and call start; stop paths stop
 * instances and, for playit, the shared agent. Map keys are lower-cased names, so lookups ignore
 * case, and the map itself is the lock for most access. Each ngrok instance gets its own local API
 * port, tracked in a shared set that is released on edit, delete and reload. Several operations
 * run on short-lived threads with fixed sleeps between stop and start.
 */
package dev.spider.pterowrapper.tunnel;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.config.WrapperConfig;
import dev.spider.pterowrapper.playit.PlayitAgent;
import dev.spider.pterowrapper.playit.PlayitDownloader;
import dev.spider.pterowrapper.util.Errors;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TunnelManager {

    /**
     * nextApiPort starts at this port and counts upward past any port already in usedApiPorts.
     */
    private static final int BASE_NGROK_API_PORT = 4040;

    private final PteroWrapper         wrapper;
    private final NgrokDownloader      ngrokDownloader;
    private final CloudflaredDownloader cfDownloader;
    private final PlayitDownloader     playitDownloader;
    private final PlayitAgent          playitAgent;
    /**
     * Keyed by lower-cased name. Insertion order is the order persistTunnels writes back and
     * getTunnelNames returns. The map also serves as the monitor for synchronized blocks.
     */
    private final LinkedHashMap<String, TunnelInstance> tunnels = new LinkedHashMap<>();
    /**
     * Filled by nextApiPort during buildInstance. Entries are removed when an ngrok instance is
     * edited or deleted, and the set is cleared on reload.
     */
    private final Set<Integer>         usedApiPorts = new HashSet<>();

    public TunnelManager(PteroWrapper wrapper) {
        this.wrapper            = wrapper;
        this.ngrokDownloader    = new NgrokDownloader(wrapper);
        this.cfDownloader       = new CloudflaredDownloader(wrapper);
        this.playitDownloader   = new PlayitDownloader(wrapper);
        this.playitAgent        = new PlayitAgent(wrapper);

        // Only builds instances. Nothing starts until autoStartTunnels or an explicit start call.
        loadTunnels();
    }

    public void autoStartTunnels() {
        // A tunnel auto-starts if the global autoStart flag is on (starts *all* tunnels)
        // OR if its own autoStart flag is set.
        boolean global = wrapper.getConfig().isTunnelAutoStart();

        synchronized (tunnels) {
            List<TunnelInstance> toStart = tunnels.values().stream()
                    .filter(t -> global || t.isAutoStart())
                    .toList();

            if (!toStart.isEmpty()) {
                startTunnelSubset(toStart, /*logSkips=*/true);
            }
        }

        // Falls back to a cloudflared quick tunnel for the dashboard only when no tunnels are
        // configured at all. Once added, "auto-dashboard" is an ordinary map entry, so a later
        // persistTunnels writes it to config like any other cloudflared tunnel.
        if (tunnels.isEmpty() && wrapper.getConfig().isDashboardEnabled()) {
            autoExposeDashboard();
        }
    }

    public void startAll() {
        synchronized (tunnels) {
            startTunnelSubset(tunnels.values(), /*logSkips=*/false);
        }
    }

    /**
     * Runs each needed provider's install check once up front to log which providers are
     * unavailable. injectBinary then repeats the check per tunnel and skips any tunnel whose
     * binary cannot be provided. Callers hold the tunnels lock, so the per-tunnel sleeps keep it
     * held: four tunnels hold it for at least 2 s, blocking getTunnel and the other readers.
     */
    private void startTunnelSubset(Collection<TunnelInstance> subset, boolean logSkips) {
        boolean needsNgrok = subset.stream().anyMatch(t -> t instanceof NgrokTunnelInstance);
        boolean needsCf    = subset.stream().anyMatch(t -> t instanceof CloudflaredTunnelInstance);
        boolean needsPlayit = subset.stream().anyMatch(t -> t instanceof PlayitTunnelInstance);

        if (needsNgrok && !ngrokDownloader.ensureNgrokInstalled())
            wrapper.log("[Tunnel] ngrok unavailable — ngrok tunnels will not start.");
        if (needsCf && !cfDownloader.ensureInstalled())
            wrapper.log("[Tunnel] cloudflared unavailable — cloudflared tunnels will not start.");
        if (needsPlayit && !playitDownloader.ensureInstalled())
            wrapper.log("[Tunnel] playit binary unavailable — playit tunnels will not start.");

        for (TunnelInstance t : subset) {
            if (!injectBinary(t)) {
                if (logSkips) wrapper.log("[Tunnel] Skipping tunnel '" + t.getName() + "' — binary not available.");
                continue;
            }
            t.start();
            // Staggers starts by 500 ms. An interrupt is swallowed, which clears the flag, and the
            // loop carries on.
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Stops only RUNNING or STARTING instances. The playit agent is shut down after the lock is
     * released, on every call.
     */
    public void stopAll() {
        synchronized (tunnels) {
            for (TunnelInstance t : tunnels.values()) {
                if (t.getState() == TunnelInstance.State.RUNNING
                        || t.getState() == TunnelInstance.State.STARTING) {
                    t.stop();
                }
            }
        }
        // The shared playit agent serves all playit tunnels, so it is shut down here as well.
        playitAgent.shutdown();
    }

    /**
     * Returns at once; the work runs on its own thread. startAll starts every tunnel, not only
     * those that were running or are flagged autoStart.
     */
    public void restartAll() {
        new Thread(() -> {
            stopAll();
            try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            startAll();
        }, "PteroWrapper-Tunnel-RestartAll").start();
    }

    /**
     * Blocks the caller for at least 1 s. Log managers are closed before the map is cleared so
     * none stay open. Clearing usedApiPorts lets rebuilt ngrok instances be numbered again from
     * 4040 in config order.
     */
    public void reload() {
        stopAll();
        try { Thread.sleep(1000); } catch (InterruptedException ignored) {}

        synchronized (tunnels) {
            for (TunnelInstance t : tunnels.values()) t.getLogManager().close();
            tunnels.clear();
            usedApiPorts.clear();
            loadTunnels();
        }

        // Applies the autoStart rules to the freshly loaded set, including the dashboard fallback
        // when the set is empty.
        autoStartTunnels();
    }

    /**
     * Returns false for an unknown name or an unavailable binary. True only means start was
     * invoked, not that the tunnel reached RUNNING, and the current state is not checked first.
     */
    public boolean startTunnel(String name) {
        TunnelInstance t = getTunnel(name);
        if (t == null) return false;
        if (!injectBinary(t)) return false;
        t.start();
        return true;
    }

    /**
     * Unlike stopAll, calls stop whatever the tunnel's current state is.
     */
    public boolean stopTunnel(String name) {
        TunnelInstance t = getTunnel(name);
        if (t == null) return false;
        t.stop();
        return true;
    }

    /**
     * Returns true as soon as the thread is spawned. If the binary cannot be injected after the 1
     * s pause, the tunnel stays stopped and nothing is reported.
     */
    public boolean restartTunnel(String name) {
        TunnelInstance t = getTunnel(name);
        if (t == null) return false;
        new Thread(() -> {
            t.stop();
            try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
            if (injectBinary(t)) t.start();
        }, "PteroWrapper-Tunnel-Restart-" + name).start();
        return true;
    }

    /**
     * The duplicate check ignores case because keys are lower-cased. buildInstance throws
     * IllegalArgumentException for an unknown provider, which propagates before anything is
     * persisted.
     */
    public boolean addTunnel(WrapperConfig.TunnelEntry entry) {
        synchronized (tunnels) {
            if (tunnels.containsKey(entry.name.toLowerCase())) return false;
            tunnels.put(entry.name.toLowerCase(), buildInstance(entry));
        }
        persistTunnels();
        TunnelInstance t = getTunnel(entry.name);
        // The new tunnel starts immediately, whatever its autoStart flag says.
        if (injectBinary(t)) {
            t.start();
        }
        return true;
    }

    // A blank secret field on edit means "keep the existing value" for the same provider.
    private WrapperConfig.TunnelEntry preserveSecrets(TunnelInstance old, WrapperConfig.TunnelEntry e) {
        // Blanks are filled only when the old instance and the new entry share a provider.
        // Switching from ngrok to cloudflared, for example, keeps the blank cloudflared fields
        // blank.
        String authtoken = e.authtoken;
        String cfToken   = e.cfToken;
        String hostname  = e.hostname;

        if (old instanceof NgrokTunnelInstance ni && "ngrok".equalsIgnoreCase(e.provider)) {
            if (authtoken.isBlank()) authtoken = ni.getAuthtoken();
        } else if (old instanceof CloudflaredTunnelInstance ci && "cloudflared".equalsIgnoreCase(e.provider)) {
            if (cfToken.isBlank()) cfToken = ci.getCfToken();
            if (hostname.isBlank()) hostname = ci.getHostname();
        }

        // When nothing was filled in, the original entry is returned unchanged. Otherwise a copy
        // is made with only the secret fields replaced.
        if (authtoken.equals(e.authtoken) && cfToken.equals(e.cfToken) && hostname.equals(e.hostname)) return e;
        return new WrapperConfig.TunnelEntry(e.name, e.port, e.provider, e.protocol,
                authtoken, e.region, cfToken, hostname, e.autoStart,
                e.playitType, e.playitTunnelId, e.showInConsole);
    }

    public boolean editTunnel(String oldName, WrapperConfig.TunnelEntry newEntry) {
        TunnelInstance old;
        TunnelInstance newT;
        boolean wasRunning;

        synchronized (tunnels) {
            old = tunnels.get(oldName.toLowerCase());
            if (old == null) return false;
            // A rename may not collide with another tunnel. Changing only the case of the name
            // passes because of the equalsIgnoreCase test.
            if (!oldName.equalsIgnoreCase(newEntry.name) && tunnels.containsKey(newEntry.name.toLowerCase())) return false;

            // Captured before old.stop so the replacement is restarted only if the old tunnel was
            // active.
            wasRunning = old.getState() == TunnelInstance.State.RUNNING
                      || old.getState() == TunnelInstance.State.STARTING;

            newEntry = preserveSecrets(old, newEntry);

            if (old instanceof PlayitTunnelInstance pi) {
                // Keep the existing playit tunnel ID only when provider, port and type are
                // unchanged; otherwise the remote tunnel is deleted.
                boolean sameSlot = "playit".equalsIgnoreCase(newEntry.provider)
                        && newEntry.port == pi.getPort()
                        && newEntry.playitType.equals(pi.getPlayitType());
                // For example, a tcp tunnel kept on port 25565 keeps its remote ID. Moving it to
                // 25566 schedules the remote delete, and the new entry keeps whatever ID it
                // arrived with.
                if (sameSlot) {
                    newEntry = new WrapperConfig.TunnelEntry(newEntry.name, newEntry.port, newEntry.provider,
                            newEntry.protocol, newEntry.authtoken, newEntry.region, newEntry.cfToken, newEntry.hostname,
                            newEntry.autoStart, newEntry.playitType, pi.getPlayitTunnelId(), newEntry.showInConsole);
                } else {
                    // Deletion runs on its own thread, so no network call happens while the
                    // tunnels lock is held.
                    deleteRemotePlayitTunnelAsync(pi);
                }
            }

            // The old instance is stopped and its log closed whatever its state, before the
            // replacement is built.
            old.stop();
            old.getLogManager().close();

            // Releasing the port before buildInstance lets the new ngrok instance reuse it. If
            // 4040 is taken and the old instance held 4041, the new one gets 4041 again.
            if (old instanceof NgrokTunnelInstance ni) {
                usedApiPorts.remove(ni.getApiPort());
            }

            newT = buildInstance(newEntry);
            // Removing and then putting moves the entry to the end of insertion order even when
            // the name is unchanged, so an edited tunnel is persisted last.
            tunnels.remove(oldName.toLowerCase());
            tunnels.put(newEntry.name.toLowerCase(), newT);
        }

        persistTunnels();

        // The restart waits 800 ms on a background thread. editTunnel itself returns true without
        // waiting for it.
        if (wasRunning) {
            new Thread(() -> {
                try { Thread.sleep(800); } catch (InterruptedException ignored) {}
                if (injectBinary(newT)) newT.start();
            }, "PteroWrapper-Tunnel-EditRestart-" + newEntry.name).start();
        }

        return true;
    }

    public boolean deleteTunnel(String name) {
        synchronized (tunnels) {
            // The entry leaves the map first, then stop, port release, remote playit delete and
            // log close all run under the lock. Persistence happens after the lock is released.
            TunnelInstance t = tunnels.remove(name.toLowerCase());
            if (t == null) return false;
            if (t.getState() == TunnelInstance.State.RUNNING
                    || t.getState() == TunnelInstance.State.STARTING) {
                t.stop();
            }
            if (t instanceof NgrokTunnelInstance ni) usedApiPorts.remove(ni.getApiPort());
            if (t instanceof PlayitTunnelInstance pi) deleteRemotePlayitTunnelAsync(pi);
            t.getLogManager().close();
        }
        persistTunnels();
        return true;
    }

    // Deletes every remotely-linked playit.gg tunnel on account unlink. Best-effort:
    // a failed remote delete is logged and the remaining tunnels are still processed.
    public void deleteAllRemotePlayitTunnels() {
        String secret = wrapper.getConfig().getPlayitSecretKey();
        // Returns silently when no account key is set, so nothing remote is touched.
        if (secret.isBlank()) return;

        // Iterates a snapshot, so the synchronous network calls run on the caller's thread without
        // the lock. Local tunnel IDs are left as they are.
        for (TunnelInstance t : getAllTunnels()) {
            if (t instanceof PlayitTunnelInstance pi && !pi.getPlayitTunnelId().isEmpty()) {
                try {
                    playitAgent.api().deleteTunnel(secret, pi.getPlayitTunnelId());
                } catch (Exception e) {
                    wrapper.log("[Tunnel/playit] Failed to delete remote tunnel for '" + pi.getName()
                            + "' on unlink: " + Errors.describe(e));
                }
            }
        }
    }

    // Unlinks the playit.gg account (console and dashboard): remote tunnels deleted, local
    // playit instances stopped, the shared agent stopped and the key cleared.
    public void unlinkPlayit() {
        // Must run before the key is cleared below, because deleteAllRemotePlayitTunnels returns
        // early on a blank key.
        deleteAllRemotePlayitTunnels();

        // Stop local playit instances; other tunnel types are left running.
        for (TunnelInstance t : getAllTunnels()) {
            if (t instanceof PlayitTunnelInstance) t.stop();
        }

        playitAgent.shutdown();

        // Cleared and saved last. Playit instances stay in the map and in config, still holding
        // their old tunnel IDs.
        wrapper.getConfig().setPlayitSecretKey("");
        wrapper.getConfig().save();
    }

    private void deleteRemotePlayitTunnelAsync(PlayitTunnelInstance pi) {
        // The ID and secret are read on the calling thread, so clearing the key later does not
        // affect a deletion already scheduled. Returns early if either is empty.
        String id = pi.getPlayitTunnelId();
        if (id.isEmpty()) return;
        String secret = wrapper.getConfig().getPlayitSecretKey();
        if (secret.isBlank()) return;
        new Thread(() -> {
            try {
                playitAgent.api().deleteTunnel(secret, id);
            } catch (Exception e) {
                wrapper.log("[Tunnel/playit] Failed to delete remote tunnel " + id + ": " + Errors.describe(e));
            }
        }, "PteroWrapper-playit-delete-" + pi.getName()).start();
    }

    public boolean downloadNgrok() {
        return ngrokDownloader.ensureNgrokInstalled();
    }

    public boolean downloadCloudflared() {
        return cfDownloader.ensureInstalled();
    }

    public boolean downloadPlayit() {
        boolean ok = playitDownloader.ensureInstalled();
        // Also hands the binary path to the shared agent, which the ngrok and cloudflared download
        // methods have no counterpart for.
        if (ok) playitAgent.setBinary(playitDownloader.getBinary());
        return ok;
    }

    public boolean isNgrokInstalled() {
        String path = ngrokDownloader.getNgrokBinary();
        // Only checks that the file exists; it never triggers a download.
        return path != null && new File(path).exists();
    }

    public boolean isCloudflaredInstalled() {
        String path = cfDownloader.getBinary();
        return path != null && new File(path).exists();
    }

    public boolean isPlayitInstalled() {
        String path = playitDownloader.getBinary();
        return path != null && new File(path).exists();
    }

    public PlayitDownloader getPlayitDownloader() { return playitDownloader; }

    public PlayitAgent getPlayitAgent() { return playitAgent; }

    // All playit.gg tunnel IDs currently tracked locally.
    public Set<String> getTrackedPlayitTunnelIds() {
        // Returns a new set each call. Tunnels with an empty ID are excluded.
        synchronized (tunnels) {
            Set<String> ids = new HashSet<>();
            for (TunnelInstance t : tunnels.values()) {
                if (t instanceof PlayitTunnelInstance pi && !pi.getPlayitTunnelId().isEmpty()) {
                    ids.add(pi.getPlayitTunnelId());
                }
            }
            return ids;
        }
    }

    public void autoExposeDashboard() {
        wrapper.log("[Tunnel] Auto-exposing dashboard via cloudflared quick tunnel...");

        // Uses its own install check and passes the binary at construction, instead of going
        // through injectBinary.
        if (!cfDownloader.ensureInstalled()) {
            wrapper.log("[Tunnel] Auto-expose failed: could not download cloudflared.");
            return;
        }

        int dashPort = wrapper.getConfig().getDashboardPort();
        // Empty token and hostname, the case buildInstance treats as a quick tunnel.
        CloudflaredTunnelInstance autoTunnel = new CloudflaredTunnelInstance(
                wrapper, "auto-dashboard", dashPort, cfDownloader.getBinary(), "", "");
        autoTunnel.setAutoStart(true);
        synchronized (tunnels) {
            // Put directly under the fixed key, replacing any existing "auto-dashboard" entry. It
            // is not persisted here.
            tunnels.put("auto-dashboard", autoTunnel);
        }
        autoTunnel.start();
    }

    public TunnelInstance getTunnel(String name) {
        synchronized (tunnels) {
            // Lower-cases the lookup name, so the name must be non-null.
            return tunnels.get(name.toLowerCase());
        }
    }

    public Collection<TunnelInstance> getAllTunnels() {
        synchronized (tunnels) {
            // Returns a copy, so callers can iterate without the lock. The instances themselves
            // are still shared.
            return new ArrayList<>(tunnels.values());
        }
    }

    public Set<String> getTunnelNames() {
        synchronized (tunnels) {
            return new LinkedHashSet<>(tunnels.keySet());
        }
    }

    private void loadTunnels() {
        // Entries with an unknown provider are logged and skipped. Other exceptions propagate.
        // When two names match ignoring case, the later entry replaces the earlier one but keeps
        // its position.
        for (WrapperConfig.TunnelEntry entry : wrapper.getConfig().getTunnelEntries()) {
            try {
                tunnels.put(entry.name.toLowerCase(), buildInstance(entry));
            } catch (IllegalArgumentException e) {
                wrapper.log("[Tunnel] Skipping tunnel '" + entry.name + "': " + Errors.describe(e));
            }
        }
        wrapper.log("[Tunnel] Loaded " + tunnels.size() + " tunnel(s) from config.");
    }

    private TunnelInstance buildInstance(WrapperConfig.TunnelEntry entry) {
        // A null provider maps to "" and falls through to default. Provider names are matched
        // ignoring case.
        TunnelInstance inst = switch (entry.provider == null ? "" : entry.provider.toLowerCase()) {
            case "ngrok" -> {
                // Only warns; the instance is still built and simply fails when started.
                if (entry.authtoken.isBlank()) {
                    wrapper.log("[Tunnel] Tunnel '" + entry.name + "': ngrok v3 requires an authtoken. "
                            + "Set one per-tunnel or the tunnel will fail to start.");
                }
                // Each ngrok build reserves a new API port through nextApiPort.
                yield new NgrokTunnelInstance(wrapper, entry.name, entry.port,
                        entry.protocol, entry.authtoken, entry.region, entry.hostname,
                        "", nextApiPort());
            }
            case "cloudflared" -> {
                if (entry.cfToken.isBlank() && !entry.hostname.isBlank()) {
                    wrapper.log("[Tunnel] Tunnel '" + entry.name + "': hostname is ignored for "
                            + "cloudflared quick tunnels (no token set).");
                }
                yield new CloudflaredTunnelInstance(wrapper, entry.name, entry.port,
                        "", entry.cfToken, entry.hostname);
            }
            case "playit" -> {
                // Only warns; the instance is built even without a linked account.
                if (wrapper.getConfig().getPlayitSecretKey().isBlank()) {
                    wrapper.log("[Tunnel] Tunnel '" + entry.name + "': playit.gg account not linked yet — "
                            + "link it from the dashboard's Settings tab.");
                }
                yield new PlayitTunnelInstance(wrapper, entry.name, entry.port,
                        entry.playitType, entry.playitTunnelId);
            }
            default -> throw new IllegalArgumentException(
                    "unknown provider '" + entry.provider + "'");
        };
        // Applied after the switch, so it covers every provider.
        inst.setAutoStart(entry.autoStart);
        inst.getLogManager().setShowInConsole(entry.showInConsole);
        return inst;
    }

    /**
     * ngrok and cloudflared paths are stored on the instance. The playit path goes to the shared
     * agent instead. Any other type returns false, so it is never started.
     */
    private boolean injectBinary(TunnelInstance t) {
        if (t instanceof NgrokTunnelInstance ni) {
            if (!ngrokDownloader.ensureNgrokInstalled()) return false;
            ni.ngrokBinary = ngrokDownloader.getNgrokBinary();
            return true;
        }
        if (t instanceof CloudflaredTunnelInstance ci) {
            if (!cfDownloader.ensureInstalled()) return false;
            ci.cfBinary = cfDownloader.getBinary();
            return true;
        }
        if (t instanceof PlayitTunnelInstance) {
            if (!playitDownloader.ensureInstalled()) return false;
            playitAgent.setBinary(playitDownloader.getBinary());
            return true;
        }
        return false;
    }

    private int nextApiPort() {
        // Picks the lowest free port from 4040 up. With {4040, 4041, 4043} in use, it returns 4042
        // and marks it used.
        int port = BASE_NGROK_API_PORT;
        while (usedApiPorts.contains(port)) port++;
        usedApiPorts.add(port);
        return port;
    }

    public void persistTunnels() {
        // Entries are built under the lock; the write and save happen after it is released. The
        // whole tunnel list in config is replaced by this list.
        List<WrapperConfig.TunnelEntry> entries =
                new ArrayList<>();
        synchronized (tunnels) {
            for (TunnelInstance t : tunnels.values()) {
                entries.add(toEntry(t));
            }
        }
        wrapper.getConfig().writeTunnels(entries);
        wrapper.getConfig().save();
    }

    private WrapperConfig.TunnelEntry toEntry(TunnelInstance t) {
        // Fields an instance does not hold get fixed values: protocol "http" for cloudflared and
        // "tcp" for playit, the config default region for non-ngrok tunnels, and playitType "tcp"
        // for non-playit tunnels.
        boolean showInConsole = t.getLogManager().isShowInConsole();
        if (t instanceof NgrokTunnelInstance ni) {
            return new WrapperConfig.TunnelEntry(ni.getName(), ni.getPort(), "ngrok",
                    ni.getProtocol(), ni.getAuthtoken(), ni.getRegion(), "", ni.getHostname(),
                    t.isAutoStart(), "tcp", "", showInConsole);
        }
        if (t instanceof CloudflaredTunnelInstance ci) {
            return new WrapperConfig.TunnelEntry(ci.getName(), ci.getPort(), "cloudflared",
                    "http", "", wrapper.getConfig().getTunnelDefaultRegion(),
                    ci.getCfToken(), ci.getHostname(), t.isAutoStart(), "tcp", "", showInConsole);
        }
        if (t instanceof PlayitTunnelInstance pi) {
            return new WrapperConfig.TunnelEntry(pi.getName(), pi.getPort(), "playit",
                    "tcp", "", wrapper.getConfig().getTunnelDefaultRegion(),
                    "", "", t.isAutoStart(), pi.getPlayitType(), pi.getPlayitTunnelId(), showInConsole);
        }
        // Any other subclass ends up here and aborts the whole persistTunnels call.
        throw new IllegalArgumentException("Unknown tunnel type: " + t.getClass().getSimpleName());
    }
}
