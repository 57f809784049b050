/*
 * Reads and writes server.properties in the directory returned by the manager's resolveWorkDir. A
 * fixed, ordered schema of typed and grouped fields drives read. read returns one value for every
 * schema key, blank when the key is absent, plus every other key found in the file as an extra.
 * save merges the given updates into the file's current contents, rewrites the file, and only then
 * tells the manager the config changed. The three RCON keys are left out of both read views and
 * are never written by save, so they keep whatever value the file already holds.
 */
package dev.spider.pterowrapper.minecraft;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ServerPropertiesManager {
    /**
     * Shared by read and save to locate the file; save also uses it to signal that the config
     * changed after a successful write.
     */
    private final MinecraftServerManager mgr;
    public ServerPropertiesManager(MinecraftServerManager mgr) { this.mgr = mgr; }

    /**
     * Kind of each schema field; ENUM entries are the ones that carry an options list, and
     * PASSWORD marks the two secret entries.
     */
    public enum Type { BOOLEAN, INT, STRING, ENUM, PASSWORD }

    public record Field(String key, String label, Type type, String group, String hint,
                        List<String> options) {
        /**
         * Shorthand used by every non-ENUM entry, leaving options null; ENUM entries pass their
         * allowed values through the full constructor instead.
         */
        Field(String key, String label, Type type, String group, String hint) {
            this(key, label, type, group, hint, null);
        }
    }

    /**
     * These keys are held back from both read maps and from save, so update entries for them are
     * silently dropped and their values in the file survive every save.
     */
    private static final Set<String> RCON_OWNED = Set.of("enable-rcon", "rcon.port", "rcon.password");

    /**
     * List order sets the order of the values map returned by read. Group names are plain strings,
     * so entries belong to the same group only if the spelling matches exactly, and an empty hint
     * means there is none. save does not check keys against this list.
     */
    public static final List<Field> SCHEMA = List.of(
            new Field("motd", "MOTD", Type.STRING, "General", "Message shown in the server list."),
            new Field("difficulty", "Difficulty", Type.ENUM, "General", "", List.of("peaceful", "easy", "normal", "hard")),
            new Field("gamemode", "Gamemode", Type.ENUM, "General", "", List.of("survival", "creative", "adventure", "spectator")),
            new Field("hardcore", "Hardcore", Type.BOOLEAN, "General", "Players are banned instead of respawning on death."),
            new Field("force-gamemode", "Force gamemode", Type.BOOLEAN, "General", "Reset players to the default gamemode on join."),
            new Field("max-players", "Max players", Type.INT, "General", ""),
            new Field("level-name", "Level name", Type.STRING, "General", "World save folder name."),
            new Field("level-seed", "Level seed", Type.STRING, "General", "Blank = random."),
            new Field("level-type", "Level type", Type.STRING, "General", "e.g. minecraft:normal, minecraft:flat, minecraft:large_biomes, minecraft:amplified."),
            new Field("generator-settings", "Generator settings", Type.STRING, "General", "JSON, only used by some level types (e.g. flat)."),
            new Field("generate-structures", "Generate structures", Type.BOOLEAN, "General", ""),
            new Field("spawn-protection", "Spawn protection radius", Type.INT, "General", "0 disables it."),
            new Field("view-distance", "View distance", Type.INT, "General", "Chunks."),
            new Field("simulation-distance", "Simulation distance", Type.INT, "General", "Chunks."),
            new Field("entity-broadcast-range-percentage", "Entity broadcast range %", Type.INT, "General", ""),
            new Field("max-world-size", "Max world size", Type.INT, "General", "Radius in blocks."),
            new Field("initial-enabled-packs", "Initial enabled data packs", Type.STRING, "General", ""),
            new Field("initial-disabled-packs", "Initial disabled data packs", Type.STRING, "General", ""),
            new Field("server-ip", "Server IP", Type.STRING, "Network", "Blank = bind all interfaces."),
            new Field("server-port", "Server port", Type.INT, "Network", "Overridden at launch by this server's own Port setting (Edit modal) when that's set — edit it there, not here."),
            new Field("online-mode", "Online mode", Type.BOOLEAN, "Network", "Verify players against Mojang accounts. Turning off allows unauthenticated/cracked clients."),
            new Field("enforce-secure-profile", "Enforce secure profile", Type.BOOLEAN, "Network", "Requires a Mojang-signed chat key; blocks some proxies/cracked clients."),
            new Field("prevent-proxy-connections", "Prevent proxy connections", Type.BOOLEAN, "Network", ""),
            new Field("network-compression-threshold", "Network compression threshold", Type.INT, "Network", "Bytes; -1 disables compression."),
            new Field("rate-limit", "Rate limit", Type.INT, "Network", "Packets/sec per player before disconnect; 0 disables."),
            new Field("max-tick-time", "Max tick time (ms)", Type.INT, "Network", "Watchdog kill threshold; -1 disables it."),
            new Field("sync-chunk-writes", "Sync chunk writes", Type.BOOLEAN, "Network", ""),
            new Field("use-native-transport", "Use native transport", Type.BOOLEAN, "Network", "Linux-only network optimization."),
            new Field("log-ips", "Log IPs", Type.BOOLEAN, "Network", ""),
            new Field("accepts-transfers", "Accepts transfers", Type.BOOLEAN, "Network", "Allow players transferred in from another server (the transfer packet)."),
            new Field("white-list", "Whitelist enabled", Type.BOOLEAN, "Access", ""),
            new Field("enforce-whitelist", "Enforce whitelist", Type.BOOLEAN, "Access", "Kick already-connected non-whitelisted players too."),
            new Field("op-permission-level", "Op permission level", Type.INT, "Access", "1-4."),
            new Field("function-permission-level", "Function permission level", Type.INT, "Access", "1-4."),
            new Field("player-idle-timeout", "Player idle timeout (min)", Type.INT, "Access", "0 disables."),
            new Field("pause-when-empty-seconds", "Pause when empty (sec)", Type.INT, "Access", "-1 disables; pauses the world tick when no players are online."),
            new Field("hide-online-players", "Hide online players", Type.BOOLEAN, "Access", "Omit the player list from the server list ping."),
            new Field("enable-query", "Enable query (GameSpy4)", Type.BOOLEAN, "Query/Status", ""),
            new Field("query.port", "Query port", Type.INT, "Query/Status", ""),
            new Field("enable-status", "Enable status (server list ping)", Type.BOOLEAN, "Query/Status", ""),
            new Field("status-heartbeat-interval", "Status heartbeat interval", Type.INT, "Query/Status", "0 disables."),
            new Field("broadcast-console-to-ops", "Broadcast console to ops", Type.BOOLEAN, "Query/Status", ""),
            new Field("broadcast-rcon-to-ops", "Broadcast RCON to ops", Type.BOOLEAN, "Query/Status", ""),
            new Field("require-resource-pack", "Require resource pack", Type.BOOLEAN, "Resource Pack", ""),
            new Field("resource-pack", "Resource pack URL", Type.STRING, "Resource Pack", ""),
            new Field("resource-pack-id", "Resource pack ID", Type.STRING, "Resource Pack", ""),
            new Field("resource-pack-prompt", "Resource pack prompt", Type.STRING, "Resource Pack", ""),
            new Field("resource-pack-sha1", "Resource pack SHA-1", Type.STRING, "Resource Pack", ""),
            new Field("chat-spam-threshold-seconds", "Chat spam threshold (sec)", Type.INT, "Chat & Filtering", ""),
            new Field("command-spam-threshold-seconds", "Command spam threshold (sec)", Type.INT, "Chat & Filtering", ""),
            new Field("text-filtering-config", "Text filtering config", Type.STRING, "Chat & Filtering", ""),
            new Field("text-filtering-version", "Text filtering version", Type.INT, "Chat & Filtering", ""),
            new Field("debug", "Debug logging", Type.BOOLEAN, "Advanced", ""),
            new Field("enable-jmx-monitoring", "Enable JMX monitoring", Type.BOOLEAN, "Advanced", ""),
            new Field("max-chained-neighbor-updates", "Max chained neighbor updates", Type.INT, "Advanced", ""),
            new Field("region-file-compression", "Region file compression", Type.ENUM, "Advanced", "", List.of("deflate", "lz4", "none")),
            new Field("allow-flight", "Allow flight", Type.BOOLEAN, "Advanced", "Survival-mode flight; unrelated to creative mode."),
            new Field("enable-code-of-conduct", "Enable code of conduct", Type.BOOLEAN, "Advanced", ""),
            new Field("bug-report-link", "Bug report link", Type.STRING, "Advanced", ""),
            new Field("management-server-enabled", "Enabled", Type.BOOLEAN, "Remote Management Server", "A separate, newer remote-management API — not the same thing as RCON."),
            new Field("management-server-host", "Host", Type.STRING, "Remote Management Server", ""),
            new Field("management-server-port", "Port", Type.INT, "Remote Management Server", ""),
            new Field("management-server-secret", "Secret", Type.PASSWORD, "Remote Management Server", ""),
            new Field("management-server-tls-enabled", "TLS enabled", Type.BOOLEAN, "Remote Management Server", ""),
            new Field("management-server-tls-keystore", "TLS keystore path", Type.STRING, "Remote Management Server", ""),
            new Field("management-server-tls-keystore-password", "TLS keystore password", Type.PASSWORD, "Remote Management Server", ""),
            new Field("management-server-allowed-origins", "Allowed origins", Type.STRING, "Remote Management Server", "")
    );

    /**
     * values has exactly one entry per SCHEMA key, in SCHEMA order; extra holds every other key
     * from the file except the RCON ones, so no key appears in both maps.
     */
    public record ReadResult(List<Field> schema, Map<String, String> values, Map<String, String> extra) {}

    public ReadResult read() {
        // A missing or unreadable file gives empty properties, so every value comes back as an
        // empty string and extra is empty, with no error reported.
        Properties props = load();
        Map<String, String> values = new LinkedHashMap<>();
        // Absent keys map to an empty string rather than null, so an unset key and a key set to
        // blank look the same to the caller.
        for (Field f : SCHEMA) values.put(f.key(), props.getProperty(f.key(), ""));
        Set<String> known = new HashSet<>();
        for (Field f : SCHEMA) known.add(f.key());
        // Adding the RCON keys here keeps them out of extra even though they are not part of
        // SCHEMA.
        known.addAll(RCON_OWNED);
        Map<String, String> extra = new LinkedHashMap<>();
        // stringPropertyNames has no defined order, so the order of extra follows that set rather
        // than the line order in the file.
        for (String key : props.stringPropertyNames()) {
            if (!known.contains(key)) extra.put(key, props.getProperty(key));
        }
        return new ReadResult(SCHEMA, values, extra);
    }

    public record ActionResult(boolean success, String message) {}

    /**
     * Applies the given updates on top of the existing file, skipping RCON-owned keys.
     * Keys not present in the updates are kept as found.
     */
    public ActionResult save(Map<String, String> updates) {
        // The file is re-read on each save instead of reusing an earlier read result, so changes
        // made to it since then are merged rather than overwritten.
        File propsFile = new File(mgr.resolveWorkDir(), "server.properties");
        Properties props = new Properties();
        // With no file yet, the updates alone become the contents of the new file.
        if (propsFile.exists()) {
            // A read failure returns before anything is written; continuing would replace the file
            // with only the updated keys and lose all the others.
            try (InputStream in = new FileInputStream(propsFile)) { props.load(in); }
            catch (IOException e) { return new ActionResult(false, "Could not read server.properties: " + e.getMessage()); }
        }
        for (Map.Entry<String, String> e : updates.entrySet()) {
            if (RCON_OWNED.contains(e.getKey())) continue;
            // Any other key is written, including keys outside SCHEMA, and a null value is stored
            // as an empty string; for example, {motd: null} writes a blank motd.
            props.setProperty(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        // store rewrites the whole file, so the file's original comments and line order are not
        // kept, and header comment lines are written at the top.
        try (OutputStream out = new FileOutputStream(propsFile)) {
            props.store(out, "Minecraft server properties");
        } catch (IOException e) {
            return new ActionResult(false, "Failed to write server.properties: " + e.getMessage());
        }
        // Only reached after a successful write, so a failed save never flags the config as
        // changed.
        mgr.markConfigChanged();
        return new ActionResult(true, "Saved. Restart the server for changes to take effect.");
    }

    /**
     * Used only by read. Unlike save, it ignores read errors, so read sees empty or partly loaded
     * contents instead of a failure.
     */
    private Properties load() {
        Properties props = new Properties();
        File f = new File(mgr.resolveWorkDir(), "server.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) { props.load(in); } catch (IOException ignored) {}
        }
        return props;
    }
}
