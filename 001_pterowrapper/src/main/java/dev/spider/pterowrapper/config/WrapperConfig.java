/*
 * Keeps the wrapper's settings as a nested map parsed from a YAML file and reads or writes single
 * values by dotted paths such as "node.bots". load() fills the map from disk and must run before
 * any setter, because the setters walk the map directly. The typed getters turn raw YAML values
 * into ints, booleans, lists and entry objects, and fall back to defaults or clamp to ranges. The
 * mutators rebuild whole lists and write them back under the instance lock. Only some of them call
 * save() themselves; the rest change only the in-memory map until save() runs.
 */
package dev.spider.pterowrapper.config;

import dev.spider.pterowrapper.log.LogManager;
import dev.spider.pterowrapper.util.Errors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class WrapperConfig
{
    private final File configFile;
    /**
     * Root of the parsed YAML tree, or null before load(). It is volatile so a map swapped in by
     * load() is seen by other threads, and every in-place change goes through a synchronized
     * method.
     */
    private volatile Map<String, Object> data;
    private final Yaml yaml;

    public WrapperConfig(File configFile)
    {
        this.configFile = configFile;
        // Block flow style with two-space indent makes save() write each nested mapping and list
        // item on its own line instead of inline braces.
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        opts.setIndent(2);
        opts.setPrettyFlow(true);
        this.yaml = new Yaml(opts);
    }

    /**
     * Steps run in a fixed order: a missing file is first filled from the bundled default, then a
     * commented reference copy is taken, then the file is parsed. A root that is not a mapping (an
     * empty file parses to null, or a bare list or scalar) and any read or parse error both leave
     * an empty map, so every getter then returns its default.
     */
    public void load()
    {
        if (!configFile.exists())
        {
            writeDefaultConfig();
        }

        // This has to happen before any save(), because save() dumps the plain map back over the
        // file and the comments are gone from then on.
        preserveCommentedReferenceCopy();

        try (InputStream is = new FileInputStream(configFile))
        {
            Object loaded = yaml.load(is);
            // castMap turns every top-level key into a string, so a numeric YAML key such as 8080
            // becomes "8080" and dotted-path lookups can reach it.
            this.data = (loaded instanceof Map) ? castMap(loaded) : new LinkedHashMap<>();
        }
        catch (Exception e)
        {
            System.err.println("[PteroWrapper] Failed to load config: " + Errors.describe(e));
            this.data = new LinkedHashMap<>();
        }
    }

    /**
     * Writes "<config name>.reference" next to the config, for example config.yml.reference, but
     * only if at least one line's first non-blank character is '#'. An existing reference file is
     * never overwritten, so the first commented version is the one kept. Read or write errors,
     * such as the config not existing, are ignored.
     */
    private void preserveCommentedReferenceCopy()
    {
        File reference = new File(configFile.getParentFile(), configFile.getName() + ".reference");
        if (reference.exists())
            return;

        try
        {
            String content = Files.readString(configFile.toPath(), StandardCharsets.UTF_8);
            if (content.lines().anyMatch(l -> l.stripLeading().startsWith("#")))
            {
                Files.writeString(reference.toPath(), content, StandardCharsets.UTF_8);
            }
        }
        catch (IOException ignored)
        {}
    }

    /**
     * Dumps the whole map over the config file and creates the parent directory first. Failures
     * are logged and not thrown, so callers cannot tell whether the write succeeded. It is
     * synchronized so a dump never sees a half-applied mutator.
     */
    public synchronized void save()
    {
        try
        {
            configFile.getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8))
            {
                yaml.dump(data, w);
            }
        }
        catch (Exception e)
        {
            System.err.println("[PteroWrapper] Failed to save config: " + Errors.describe(e));
        }
    }

    /**
     * Any non-null value is turned into text, so a numeric 25565 comes back as "25565". A missing
     * key or an explicit YAML null yields def.
     */
    public String getString(String path, String def)
    {
        Object v = getByPath(path);
        return v != null ? String.valueOf(v) : def;
    }

    /**
     * Numbers are truncated by intValue (2.9 becomes 2) and numeric strings are parsed ("15"
     * becomes 15). Text that does not parse, such as "15s", and every other type fall back to def.
     */
    public int getInt(String path, int def)
    {
        Object v = getByPath(path);
        if (v instanceof Number n)
            return n.intValue();
        if (v instanceof String s)
        {
            try
            {
                return Integer.parseInt(s);
            }
            catch (Exception ignored)
            {}
        }
        return def;
    }

    /**
     * A string value parses as true only when it reads "true" in any letter case, so a quoted
     * "yes" gives false rather than def. Numbers and other types give def.
     */
    public boolean getBoolean(String path, boolean def)
    {
        Object v = getByPath(path);
        if (v instanceof Boolean b)
            return b;
        if (v instanceof String s)
            return Boolean.parseBoolean(s);
        return def;
    }

    /**
     * Unlike getInt, only real numbers are accepted here; a quoted numeric string returns def.
     */
    public long getLong(String path, long def)
    {
        Object v = getByPath(path);
        if (v instanceof Number n)
            return n.longValue();
        return def;
    }

    /**
     * Items that are not mappings are dropped, and each kept mapping is copied with string keys. A
     * missing or non-list value gives a new empty list, never null.
     */
    public List<Map<String, Object>> getMapList(String path)
    {
        Object v = getByPath(path);
        if (v instanceof List<?> list)
        {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object item : list)
            {
                if (item instanceof Map<?, ?> map)
                {
                    result.add(castMap(map));
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Keys and values are both turned into text, so an explicit null value becomes the string
     * "null". Anything other than a mapping gives an empty map.
     */
    public Map<String, String> getStringMap(String path)
    {
        Object v = getByPath(path);
        Map<String, String> result = new LinkedHashMap<>();
        if (v instanceof Map<?, ?> map)
        {
            for (Map.Entry<?, ?> e : map.entrySet())
            {
                result.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return result;
    }

    /**
     * Only changes the in-memory tree; the change reaches disk on the next save().
     */
    public synchronized void set(String path, Object value)
    {
        setByPath(path, value);
    }

    public List<BotEntry> getNodeBots()
    {
        return parseBotList("node.bots");
    }

    public int getNodeStartupDelay()
    {
        return getInt("node.startup-delay-seconds", 0);
    }

    public boolean isNodeAutoRestart()
    {
        return getBoolean("node.auto-restart", true);
    }

    public int getNodeRestartDelay()
    {
        // Math.max clamps a negative setting to 0, for example -3 becomes 0; the other
        // restart-delay and max-restart getters clamp the same way.
        return Math.max(0, getInt("node.restart-delay-seconds", 5));
    }

    public int getNodeMaxRestarts()
    {
        return Math.max(0, getInt("node.max-restarts", 5));
    }

    public int getNodeCrashWindow()
    {
        // The crash window is kept at least 1 second, so a configured 0 reads as 1; the other
        // crash-window getters do the same.
        return Math.max(1, getInt("node.crash-window-seconds", 60));
    }

    public boolean isNodeAutoInstallDeps()
    {
        return getBoolean("node.auto-install-deps", true);
    }

    /**
     * An empty string is the "not set" value here and in the other executable and version getters.
     */
    public String getNodeVersion()
    {
        return getString("node.node-version", "");
    }

    public String getNodeExecutable()
    {
        return getString("node.node-executable", "");
    }

    public List<BotEntry> getPythonBots()
    {
        return parseBotList("python.bots");
    }

    public int getPythonStartupDelay()
    {
        return getInt("python.startup-delay-seconds", 0);
    }

    public boolean isPythonAutoRestart()
    {
        return getBoolean("python.auto-restart", true);
    }

    public int getPythonRestartDelay()
    {
        return Math.max(0, getInt("python.restart-delay-seconds", 5));
    }

    public int getPythonMaxRestarts()
    {
        return Math.max(0, getInt("python.max-restarts", 5));
    }

    public int getPythonCrashWindow()
    {
        return Math.max(1, getInt("python.crash-window-seconds", 60));
    }

    public boolean isPythonAutoInstallDeps()
    {
        return getBoolean("python.auto-install-deps", true);
    }

    public String getPythonExecutable()
    {
        return getString("python.python-executable", "");
    }

    public int getMinecraftRestartDelay()
    {
        return Math.max(0, getInt("minecraft.restart-delay-seconds", 10));
    }

    public int getMinecraftMaxRestarts()
    {
        return Math.max(0, getInt("minecraft.max-restarts", 5));
    }

    public int getMinecraftCrashWindow()
    {
        return Math.max(1, getInt("minecraft.crash-window-seconds", 60));
    }

    /**
     * Works in two modes. If "minecraft.servers" holds no mapping items, the older flat keys under
     * "minecraft" produce at most one server named "minecraft", and only when "enabled" is true or
     * "jar-file" is non-empty. Otherwise each list mapping becomes one entry, and an entry that
     * throws while being read is logged and skipped. Once the list has any mapping in it, the flat
     * keys are ignored.
     */
    public List<MinecraftEntry> getMinecraftServers()
    {
        List<MinecraftEntry> servers = new ArrayList<>();
        List<Map<String, Object>> list = getMapList("minecraft.servers");
        if (list.isEmpty())
        {
            boolean legacyEnabled = getBoolean("minecraft.enabled", false);
            String legacyJar = getString("minecraft.jar-file", "");
            if (legacyEnabled || !legacyJar.isEmpty())
            {
                // The eight-argument constructor gives the older flat-key server no Paper or Java
                // version, shows it in the console and leaves RCON off. A stop timeout below 5 is
                // raised to 5, so a configured 2 becomes 5.
                servers.add(new MinecraftEntry(
                        "minecraft",
                        legacyJar.isEmpty() ? "server.jar" : legacyJar,
                        getString("minecraft.working-directory", ""),
                        legacyPortAsString(),
                        getString("minecraft.jvm-args", ""),
                        getBoolean("minecraft.auto-start", false),
                        getBoolean("minecraft.restart-on-crash", true),
                        Math.max(5, getInt("minecraft.stop-timeout-seconds", 30))));
            }
            return servers;
        }
        for (Map<String, Object> map : list)
        {
            try
            {
                // String.valueOf turns non-text YAML values into text, for example port 25565
                // becomes "25565". A key that is present with a null value yields the text "null",
                // because getOrDefault only applies the default when the key is absent.
                String name = String.valueOf(map.getOrDefault("name", "minecraft"));
                String jarFile = String.valueOf(map.getOrDefault("jar-file", "server.jar"));
                String workDir = String.valueOf(map.getOrDefault("working-directory", ""));
                String port = String.valueOf(map.getOrDefault("port", ""));
                String jvmArgs = String.valueOf(map.getOrDefault("jvm-args", ""));
                // A missing "auto-start" means false, while a missing "restart-on-crash" or
                // "show-in-console" means true. A key that is present but not "true" in some
                // letter case reads as false.
                boolean autoStart = map.containsKey("auto-start") && Boolean.parseBoolean(String.valueOf(map.get("auto-start")));
                boolean restartOnCrash = !map.containsKey("restart-on-crash") || Boolean.parseBoolean(String.valueOf(map.get("restart-on-crash")));
                // The value must be a YAML number. A quoted "30" throws ClassCastException and a
                // null value throws NullPointerException, and either way the whole entry is
                // skipped by the catch below. A number below 5 is raised to 5.
                int stopTimeout = Math.max(5, ((Number) map.getOrDefault("stop-timeout-seconds", 30)).intValue());
                String paperVersion = String.valueOf(map.getOrDefault("paper-version", ""));
                boolean showInConsole = !map.containsKey("show-in-console") || Boolean.parseBoolean(String.valueOf(map.get("show-in-console")));
                String javaVersion = String.valueOf(map.getOrDefault("java-version", ""));
                boolean rconEnabled = map.containsKey("rcon-enabled") && Boolean.parseBoolean(String.valueOf(map.get("rcon-enabled")));
                String rconPort = String.valueOf(map.getOrDefault("rcon-port", ""));
                String rconPassword = String.valueOf(map.getOrDefault("rcon-password", ""));
                servers.add(new MinecraftEntry(name, jarFile, workDir, port, jvmArgs, autoStart, restartOnCrash, stopTimeout, paperVersion, showInConsole, javaVersion, rconEnabled, rconPort, rconPassword));
            }
            catch (Exception e)
            {
                System.err.println("[PteroWrapper] Skipping malformed minecraft server entry: " + Errors.describe(e));
            }
        }
        return servers;
    }

    /**
     * Returns "" when the flat port is missing or is exactly 25565, so that port counts as unset.
     * Any other value comes back as text, for example 25566 becomes "25566".
     */
    private String legacyPortAsString()
    {
        Object v = getByPath("minecraft.port");
        if (v == null)
            return "";
        String s = String.valueOf(v);
        return "25565".equals(s) ? "" : s;
    }

    public boolean isTunnelAutoStart()
    {
        return getBoolean("tunnels.auto-start", false);
    }

    public String getTunnelDefaultRegion()
    {
        return getString("tunnels.default-region", "us");
    }

    public boolean isTunnelAutoRestart()
    {
        return getBoolean("tunnels.auto-restart", true);
    }

    public int getTunnelRestartDelay()
    {
        return Math.max(0, getInt("tunnels.restart-delay-seconds", 10));
    }

    public int getTunnelMaxRestarts()
    {
        return Math.max(0, getInt("tunnels.max-restarts", 5));
    }

    public int getTunnelCrashWindow()
    {
        return Math.max(1, getInt("tunnels.crash-window-seconds", 60));
    }

    /**
     * Unlike the other tunnel timings, this value is returned without a clamp, so 0 or a negative
     * value passes through unchanged.
     */
    public int getTunnelHealthCheckInterval()
    {
        return getInt("tunnels.health-check-interval-seconds", 30);
    }

    /**
     * Same per-entry pattern as the server list. The port must be a YAML number or absent, in
     * which case it is 8080; a quoted "8080" throws ClassCastException and that tunnel is skipped
     * with a log line.
     */
    public List<TunnelEntry> getTunnelEntries()
    {
        List<TunnelEntry> tunnels = new ArrayList<>();
        for (Map<String, Object> map : getMapList("tunnels.entries"))
        {
            try
            {
                String name = String.valueOf(map.getOrDefault("name", "tunnel"));
                int port = ((Number) map.getOrDefault("port", 8080)).intValue();
                String provider = String.valueOf(map.getOrDefault("provider", "cloudflared"));
                String protocol = String.valueOf(map.getOrDefault("protocol", "http"));
                String authtoken = String.valueOf(map.getOrDefault("authtoken", ""));
                String region = String.valueOf(map.getOrDefault("region", ""));
                String cfToken = String.valueOf(map.getOrDefault("token", ""));
                String hostname = String.valueOf(map.getOrDefault("hostname", ""));
                boolean autoStart = map.containsKey("auto-start") && Boolean.parseBoolean(String.valueOf(map.get("auto-start")));
                String playitType = String.valueOf(map.getOrDefault("playit-type", "tcp"));
                String playitTunnelId = String.valueOf(map.getOrDefault("playit-tunnel-id", ""));
                boolean showInConsole = !map.containsKey("show-in-console") || Boolean.parseBoolean(String.valueOf(map.get("show-in-console")));
                tunnels.add(new TunnelEntry(name, port, provider, protocol, authtoken, region, cfToken, hostname, autoStart, playitType, playitTunnelId, showInConsole));
            }
            catch (Exception e)
            {
                System.err.println("[PteroWrapper] Skipping malformed tunnel entry: " + Errors.describe(e));
            }
        }
        return tunnels;
    }

    /**
     * Replaces the whole "tunnels.entries" list and does not save. Empty or null optional strings
     * are left out, and the getter's "" defaults restore them on the next read. The Playit fields
     * are written only when the provider equals "playit" in any letter case.
     */
    public synchronized void writeTunnels(List<TunnelEntry> entries)
    {
        List<Object> list = new ArrayList<>();
        for (TunnelEntry entry : entries)
        {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", entry.name);
            map.put("port", entry.port);
            map.put("provider", entry.provider);
            map.put("protocol", entry.protocol);
            if (entry.authtoken != null && !entry.authtoken.isEmpty())
            {
                map.put("authtoken", entry.authtoken);
            }
            if (entry.region != null && !entry.region.isEmpty())
            {
                map.put("region", entry.region);
            }
            if (entry.cfToken != null && !entry.cfToken.isEmpty())
            {
                map.put("token", entry.cfToken);
            }
            if (entry.hostname != null && !entry.hostname.isEmpty())
            {
                map.put("hostname", entry.hostname);
            }
            map.put("auto-start", entry.autoStart);
            if ("playit".equalsIgnoreCase(entry.provider))
            {
                map.put("playit-type", entry.playitType);
                // No null check is needed here, because the TunnelEntry constructor always
                // replaces a null id with "".
                if (!entry.playitTunnelId.isEmpty())
                {
                    map.put("playit-tunnel-id", entry.playitTunnelId);
                }
            }
            map.put("show-in-console", entry.showInConsole);
            list.add(map);
        }
        setByPath("tunnels.entries", list);
    }

    public String getPlayitSecretKey()
    {
        return getString("playit.secret-key", "");
    }

    /**
     * Like set(), this changes memory only and does not write the file.
     */
    public synchronized void setPlayitSecretKey(String secret)
    {
        set("playit.secret-key", secret);
    }

    public String getPlayitAgentName()
    {
        // A blank value, for example only spaces, falls back to the default agent name as if the
        // key were missing.
        String name = getString("playit.agent-name", "PteroWrapper");
        return name.isBlank() ? "PteroWrapper" : name;
    }

    public boolean isDashboardEnabled()
    {
        return getBoolean("dashboard.enabled", true);
    }

    public int getDashboardPort()
    {
        return getInt("dashboard.port", 8080);
    }

    public String getDashboardBindAddress()
    {
        // The default address listens on every IPv4 interface.
        return getString("dashboard.bind-address", "0.0.0.0");
    }

    public String getDashboardPassword()
    {
        return getString("dashboard.password", "changeme");
    }

    public int getDashboardLogHistory()
    {
        // Clamped to the range from 1 to LogManager.MAX_RECENT_LINES, so 0 reads as 1 and a value
        // above the cap reads as the cap.
        return Math.min(Math.max(1, getInt("dashboard.log-history", 200)), LogManager.MAX_RECENT_LINES);
    }

    public boolean isTotpEnabled()
    {
        return getBoolean("dashboard.totp.enabled", false);
    }

    public String getTotpSecret()
    {
        return getString("dashboard.totp.secret", "");
    }

    /**
     * Writes both TOTP keys and persists at once, unlike set().
     */
    public synchronized void setTotp(String secret, boolean enabled)
    {
        setByPath("dashboard.totp.secret", secret);
        setByPath("dashboard.totp.enabled", enabled);
        save();
    }

    public boolean isWebhookEnabled()
    {
        return getBoolean("discord.webhook.enabled", false);
    }

    public String getWebhookUrl()
    {
        return getString("discord.webhook.url", "");
    }

    /**
     * Events that have no entry count as enabled. The event name is joined into the path, so a
     * name containing dots walks further down the tree.
     */
    public boolean isWebhookEventEnabled(String event)
    {
        return getBoolean("discord.webhook.events." + event, true);
    }

    public boolean isDiscordBotEnabled()
    {
        return getBoolean("discord.bot.enabled", false);
    }

    public String getDiscordBotToken()
    {
        return getString("discord.bot.token", "");
    }

    public String getDiscordBotGuildId()
    {
        return getString("discord.bot.guild-id", "");
    }

    /**
     * A null or blank token leaves the stored token as it was, so the enabled flag and guild can
     * be changed without re-entering it. A null guild id is stored as "". Persists at once.
     */
    public synchronized void setDiscordBotConfig(boolean enabled, String token, String guildId)
    {
        setByPath("discord.bot.enabled", enabled);
        if (token != null && !token.isBlank())
            setByPath("discord.bot.token", token);
        setByPath("discord.bot.guild-id", guildId == null ? "" : guildId);
        save();
    }

    /**
     * A value that is not a list gives an empty list. Null items are skipped and the rest are
     * turned into text.
     */
    public synchronized List<String> getDiscordPermissions(String action)
    {
        Object raw = getByPath("discord.bot.permissions." + action);
        List<String> out = new ArrayList<>();
        if (raw instanceof List<?> list)
        {
            for (Object o : list)
                if (o != null)
                    out.add(String.valueOf(o));
        }
        return out;
    }

    public synchronized void setDiscordPermissions(String action, List<String> entries)
    {
        // The list is copied, so the caller can change its own list later without touching the
        // stored tree. Persists at once.
        setByPath("discord.bot.permissions." + action, new ArrayList<>(entries));
        save();
    }

    public Map<String, String> getGlobalEnvVars()
    {
        return getStringMap("env");
    }

    /**
     * None of the bot add, remove or edit methods save, so callers need save() to keep the change.
     */
    public synchronized void addNodeBot(BotEntry entry)
    {
        addBotToList("node.bots", entry);
    }

    public synchronized void removeNodeBot(String name)
    {
        removeBotFromList("node.bots", name);
    }

    public synchronized void editNodeBot(String oldName, BotEntry newEntry)
    {
        editBotInList("node.bots", oldName, newEntry);
    }

    public synchronized void addPythonBot(BotEntry entry)
    {
        addBotToList("python.bots", entry);
    }

    public synchronized void removePythonBot(String name)
    {
        removeBotFromList("python.bots", name);
    }

    public synchronized void editPythonBot(String oldName, BotEntry newEntry)
    {
        editBotInList("python.bots", oldName, newEntry);
    }

    /**
     * Writes all 14 keys every time, including empty strings, unlike writeTunnels. The port is
     * stored as text, so reading it back with getMinecraftServers gives the same values.
     */
    private Map<String, Object> minecraftEntryToMap(MinecraftEntry entry)
    {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", entry.name);
        map.put("jar-file", entry.jarFile);
        map.put("working-directory", entry.workingDirectory);
        map.put("port", entry.port);
        map.put("jvm-args", entry.jvmArgs);
        map.put("auto-start", entry.autoStart);
        map.put("restart-on-crash", entry.restartOnCrash);
        map.put("stop-timeout-seconds", entry.stopTimeoutSeconds);
        map.put("paper-version", entry.paperVersion);
        map.put("show-in-console", entry.showInConsole);
        map.put("java-version", entry.javaVersion);
        map.put("rcon-enabled", entry.rconEnabled);
        map.put("rcon-port", entry.rconPort);
        map.put("rcon-password", entry.rconPassword);
        return map;
    }

    /**
     * Appends a copy of the list without checking for a duplicate name. A value at the path that
     * is not a list is replaced by a new one-item list. Any older flat keys stay in the file but
     * are ignored from now on, because the list is no longer empty.
     */
    public synchronized void addMinecraftServer(MinecraftEntry entry)
    {
        Object existing = getByPath("minecraft.servers");
        List<Object> list = existing instanceof List ? new ArrayList<>((List<Object>) existing) : new ArrayList<>();
        list.add(minecraftEntryToMap(entry));
        setByPath("minecraft.servers", list);
    }

    /**
     * Removes every mapping whose name matches in any letter case, and also drops list items that
     * are not mappings. A mapping with no name counts as "", so removing "" removes nameless
     * entries. If no list exists, nothing changes.
     */
    public synchronized void removeMinecraftServer(String name)
    {
        Object existing = getByPath("minecraft.servers");
        if (existing instanceof List<?> list)
        {
            List<Object> newList = new ArrayList<>();
            for (Object item : list)
            {
                if (item instanceof Map<?, ?> map)
                {
                    Object nameObj = map.get("name");
                    String n = nameObj != null ? String.valueOf(nameObj) : "";
                    if (!n.equalsIgnoreCase(name))
                    {
                        newList.add(item);
                    }
                }
            }
            setByPath("minecraft.servers", newList);
        }
    }

    /**
     * Acts as an upsert: the first mapping whose name matches oldName in any letter case is
     * replaced in place, keeping its position, and later matches are left alone. If nothing
     * matches, the new entry is appended instead.
     */
    public synchronized void editMinecraftServer(String oldName, MinecraftEntry newEntry)
    {
        Object existing = getByPath("minecraft.servers");
        List<Object> list = existing instanceof List ? new ArrayList<>((List<Object>) existing) : new ArrayList<>();
        Map<String, Object> map = minecraftEntryToMap(newEntry);
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i) instanceof Map<?, ?> m)
            {
                String n = m.get("name") != null ? String.valueOf(m.get("name")) : "";
                if (n.equalsIgnoreCase(oldName))
                {
                    list.set(i, map);
                    replaced = true;
                    break;
                }
            }
        }
        if (!replaced)
            list.add(map);
        setByPath("minecraft.servers", list);
    }

    /**
     * Splits on dots and steps through nested maps. For example "dashboard.totp.enabled" reads
     * data["dashboard"]["totp"]["enabled"]. It returns null when a key is missing, when a value
     * along the way is not a map, or when load() has not yet run. A key that itself contains a dot
     * cannot be reached.
     */
    private synchronized Object getByPath(String path)
    {
        String[] parts = path.split("\\.");
        Object current = data;
        for (String part : parts)
        {
            if (!(current instanceof Map<?, ?> map))
                return null;
            current = map.get(part);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private void setByPath(String path, Object value)
    {
        String[] parts = path.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < parts.length - 1; i++)
        {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map))
            {
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        current.put(parts[parts.length - 1], value);
    }

    /**
     * Makes a shallow, order-keeping copy with each key turned into text; nested values are
     * shared, not copied. Anything that is not a map gives an empty map.
     */
    private Map<String, Object> castMap(Object obj)
    {
        Map<String, Object> result = new LinkedHashMap<>();
        if (obj instanceof Map<?, ?> raw)
        {
            for (Map.Entry<?, ?> e : raw.entrySet())
            {
                result.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return result;
    }

    /**
     * A named command read from or written to the list under "macros.<type>".
     */
    public record MacroEntry(String name, String command)
    {
    }

    /**
     * Entries that are not mappings, or whose name or command is missing or blank, are skipped.
     */
    public synchronized List<MacroEntry> getMacros(String type)
    {
        Object raw = getByPath("macros." + type);
        List<MacroEntry> out = new ArrayList<>();
        if (raw instanceof List<?> list)
        {
            for (Object o : list)
            {
                if (o instanceof Map<?, ?> m)
                {
                    Object n = m.get("name");
                    Object c = m.get("command");
                    String name = n == null ? "" : String.valueOf(n);
                    String command = c == null ? "" : String.valueOf(c);
                    if (name.isBlank() || command.isBlank())
                        continue;
                    out.add(new MacroEntry(name, command));
                }
            }
        }
        return out;
    }

    /**
     * No duplicate check is done. The list is rebuilt from the filtered read, so writing it back
     * also drops any invalid stored entries. Persists through writeMacros.
     */
    public synchronized void addMacro(String type, MacroEntry macro)
    {
        List<MacroEntry> macros = new ArrayList<>(getMacros(type));
        macros.add(macro);
        writeMacros(type, macros);
    }

    /**
     * Matches names exactly and case-sensitively, unlike the bot and server removals, and removes
     * every match. It writes and saves only when something was removed.
     */
    public synchronized boolean removeMacro(String type, String name)
    {
        List<MacroEntry> macros = new ArrayList<>(getMacros(type));
        boolean removed = macros.removeIf(m -> m.name().equals(name));
        if (removed)
            writeMacros(type, macros);
        return removed;
    }

    /**
     * Replaces the stored list with plain name and command mappings and then saves to disk.
     */
    private void writeMacros(String type, List<MacroEntry> macros)
    {
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (MacroEntry m : macros)
        {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", m.name());
            map.put("command", m.command());
            serialized.add(map);
        }
        setByPath("macros." + type, serialized);
        save();
    }

    /**
     * A missing name becomes "bot" and a missing entry file becomes "". Environment values are
     * turned into text, and a present "env" value that is not a mapping gives an empty
     * environment. An entry that throws is logged and skipped.
     */
    private List<BotEntry> parseBotList(String path)
    {
        List<BotEntry> bots = new ArrayList<>();
        for (Map<String, Object> map : getMapList(path))
        {
            try
            {
                String name = String.valueOf(map.getOrDefault("name", "bot"));
                String entry = String.valueOf(map.getOrDefault("entry-file", ""));
                boolean autoStart = map.containsKey("auto-start") && Boolean.parseBoolean(String.valueOf(map.get("auto-start")));
                Map<String, String> env = new LinkedHashMap<>();
                Object envObj = map.get("env");
                if (envObj instanceof Map<?, ?> envMap)
                {
                    for (Map.Entry<?, ?> e : envMap.entrySet())
                    {
                        env.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                }
                boolean showInConsole = !map.containsKey("show-in-console") || Boolean.parseBoolean(String.valueOf(map.get("show-in-console")));
                bots.add(new BotEntry(name, entry, autoStart, env, showInConsole));
            }
            catch (Exception e)
            {
                System.err.println("[PteroWrapper] Skipping malformed bot entry: " + Errors.describe(e));
            }
        }
        return bots;
    }

    @SuppressWarnings("unchecked")
    private void addBotToList(String path, BotEntry entry)
    {
        Object existing = getByPath(path);
        List<Object> list = existing instanceof List ? new ArrayList<>((List<Object>) existing) : new ArrayList<>();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", entry.name);
        map.put("entry-file", entry.entryFile);
        map.put("auto-start", entry.autoStart);
        map.put("show-in-console", entry.showInConsole);
        if (!entry.env.isEmpty())
            map.put("env", new LinkedHashMap<>(entry.env));
        list.add(map);
        setByPath(path, list);
    }

    /**
     * Same filtering as removeMinecraftServer: every case-insensitive name match goes, items that
     * are not mappings are dropped, and a missing list leaves the tree unchanged.
     */
    private void removeBotFromList(String path, String name)
    {
        Object existing = getByPath(path);
        if (existing instanceof List<?> list)
        {
            List<Object> newList = new ArrayList<>();
            for (Object item : list)
            {
                if (item instanceof Map<?, ?> map)
                {
                    Object nameObj = map.get("name");
                    String n = nameObj != null ? String.valueOf(nameObj) : "";
                    if (!n.equalsIgnoreCase(name))
                        newList.add(item);
                }
            }
            setByPath(path, newList);
        }
    }

    @SuppressWarnings("unchecked")
    private void editBotInList(String path, String oldName, BotEntry newEntry)
    {
        Object existing = getByPath(path);
        List<Object> list = existing instanceof List ? new ArrayList<>((List<Object>) existing) : new ArrayList<>();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", newEntry.name);
        map.put("entry-file", newEntry.entryFile);
        map.put("auto-start", newEntry.autoStart);
        map.put("show-in-console", newEntry.showInConsole);
        if (!newEntry.env.isEmpty())
            map.put("env", new LinkedHashMap<>(newEntry.env));
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i) instanceof Map<?, ?> m)
            {
                String n = m.get("name") != null ? String.valueOf(m.get("name")) : "";
                if (n.equalsIgnoreCase(oldName))
                {
                    list.set(i, map);
                    replaced = true;
                    break;
                }
            }
        }
        if (!replaced)
            list.add(map);
        setByPath(path, list);
    }

    /**
     * Copies the bundled /config.yml byte for byte, comments included, so the reference copy has
     * something to keep. If the resource is absent nothing is written, and load() then fails to
     * open the file and falls back to an empty map.
     */
    private void writeDefaultConfig()
    {
        try (InputStream is = getClass().getResourceAsStream("/config.yml"))
        {
            if (is != null)
            {
                configFile.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(configFile))
                {
                    is.transferTo(os);
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("[PteroWrapper] Failed to write default config: " + Errors.describe(e));
        }
    }

    /**
     * A bot entry read from or written to a bot list. A null env becomes an empty map, and the
     * four-argument constructor shows the bot in the console.
     */
    public static class BotEntry
    {
        public final String name;
        public final String entryFile;
        public final boolean autoStart;
        public final Map<String, String> env;
        public final boolean showInConsole;

        public BotEntry(String name, String entryFile, boolean autoStart, Map<String, String> env)
        {
            this(name, entryFile, autoStart, env, true);
        }

        public BotEntry(String name, String entryFile, boolean autoStart, Map<String, String> env, boolean showInConsole)
        {
            this.name = name;
            this.entryFile = entryFile;
            this.autoStart = autoStart;
            this.env = env != null ? env : new LinkedHashMap<>();
            this.showInConsole = showInConsole;
        }
    }

    /**
     * Each shorter constructor delegates to the full one, defaulting to shown in console, no Paper
     * or Java version and RCON off. Null strings other than name and jarFile are stored as "".
     */
    public static class MinecraftEntry
    {
        public final String name;
        public final String jarFile;
        public final String workingDirectory;
        public final String port;
        public final String jvmArgs;
        public final boolean autoStart;
        public final boolean restartOnCrash;
        public final int stopTimeoutSeconds;
        public final String paperVersion;
        public final boolean showInConsole;
        public final String javaVersion;
        public final boolean rconEnabled;
        public final String rconPort;
        public final String rconPassword;

        public MinecraftEntry(
                String name, String jarFile, String workingDirectory, String port, String jvmArgs, boolean autoStart, boolean restartOnCrash, int stopTimeoutSeconds)
        {
            this(name, jarFile, workingDirectory, port, jvmArgs, autoStart, restartOnCrash, stopTimeoutSeconds, "", true);
        }

        public MinecraftEntry(
                String name, String jarFile, String workingDirectory, String port, String jvmArgs, boolean autoStart, boolean restartOnCrash, int stopTimeoutSeconds,
                String paperVersion)
        {
            this(name, jarFile, workingDirectory, port, jvmArgs, autoStart, restartOnCrash, stopTimeoutSeconds, paperVersion, true);
        }

        public MinecraftEntry(
                String name, String jarFile, String workingDirectory, String port, String jvmArgs, boolean autoStart, boolean restartOnCrash, int stopTimeoutSeconds,
                String paperVersion, boolean showInConsole)
        {
            this(name, jarFile, workingDirectory, port, jvmArgs, autoStart, restartOnCrash, stopTimeoutSeconds, paperVersion, showInConsole, "");
        }

        public MinecraftEntry(
                String name, String jarFile, String workingDirectory, String port, String jvmArgs, boolean autoStart, boolean restartOnCrash, int stopTimeoutSeconds,
                String paperVersion, boolean showInConsole, String javaVersion)
        {
            this(name, jarFile, workingDirectory, port, jvmArgs, autoStart, restartOnCrash, stopTimeoutSeconds, paperVersion, showInConsole, javaVersion, false, "", "");
        }

        public MinecraftEntry(
                String name,
                String jarFile,
                String workingDirectory,
                String port,
                String jvmArgs,
                boolean autoStart,
                boolean restartOnCrash,
                int stopTimeoutSeconds,
                String paperVersion,
                boolean showInConsole,
                String javaVersion,
                boolean rconEnabled,
                String rconPort,
                String rconPassword)
        {
            this.name = name;
            this.jarFile = jarFile;
            this.workingDirectory = workingDirectory != null ? workingDirectory : "";
            this.port = port != null ? port : "";
            this.jvmArgs = jvmArgs != null ? jvmArgs : "";
            this.autoStart = autoStart;
            this.restartOnCrash = restartOnCrash;
            this.stopTimeoutSeconds = stopTimeoutSeconds;
            this.paperVersion = paperVersion != null ? paperVersion : "";
            this.showInConsole = showInConsole;
            this.javaVersion = javaVersion != null ? javaVersion : "";
            this.rconEnabled = rconEnabled;
            this.rconPort = rconPort != null ? rconPort : "";
            this.rconPassword = rconPassword != null ? rconPassword : "";
        }
    }

    /**
     * The shorter constructors default the Playit type to "tcp", the tunnel id to "" and console
     * display to on. In the full constructor a blank Playit type also becomes "tcp", while the
     * other string fields keep a null as given, which is why writeTunnels checks them.
     */
    public static class TunnelEntry
    {
        public final String name;
        public final int port;
        public final String provider;
        public final String protocol;
        public final String authtoken;
        public final String region;
        public final String cfToken;
        public final String hostname;
        public final boolean autoStart;
        public final String playitType;
        public final String playitTunnelId;
        public final boolean showInConsole;

        public TunnelEntry(String name, int port, String provider, String protocol, String authtoken, String region, String cfToken, String hostname, boolean autoStart)
        {
            this(name, port, provider, protocol, authtoken, region, cfToken, hostname, autoStart, "tcp", "");
        }

        public TunnelEntry(
                String name,
                int port,
                String provider,
                String protocol,
                String authtoken,
                String region,
                String cfToken,
                String hostname,
                boolean autoStart,
                String playitType,
                String playitTunnelId)
        {
            this(name, port, provider, protocol, authtoken, region, cfToken, hostname, autoStart, playitType, playitTunnelId, true);
        }

        public TunnelEntry(
                String name,
                int port,
                String provider,
                String protocol,
                String authtoken,
                String region,
                String cfToken,
                String hostname,
                boolean autoStart,
                String playitType,
                String playitTunnelId,
                boolean showInConsole)
        {
            this.name = name;
            this.port = port;
            this.provider = provider;
            this.protocol = protocol;
            this.authtoken = authtoken;
            this.region = region;
            this.cfToken = cfToken;
            this.hostname = hostname;
            this.autoStart = autoStart;
            this.playitType = (playitType == null || playitType.isBlank()) ? "tcp" : playitType;
            this.playitTunnelId = playitTunnelId == null ? "" : playitTunnelId;
            this.showInConsole = showInConsole;
        }
    }
}
