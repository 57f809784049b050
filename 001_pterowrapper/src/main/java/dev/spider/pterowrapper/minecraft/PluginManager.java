/*
 * Manages the jar plugins in the plugins folder under the manager's work directory, and uses
 * ModrinthClient for search, version lists and downloads. Listing reads plugin.yml or
 * paper-plugin.yml from inside each jar. It merges that with a JSON sidecar map, keyed by jar file
 * name, which records the Modrinth project, version and icon each jar came from. Install, update
 * and remove each load that map, change it, write it back whole and then call markConfigChanged,
 * and their results report restartPending from isRunning. Version lookups without an explicit
 * version are filtered by the game version taken from the entry's paperVersion, and most failures
 * come back as result records rather than exceptions.
 */
package dev.spider.pterowrapper.minecraft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.yaml.snakeyaml.Yaml;

/**
 * Install/update/remove plugins from Modrinth, per server.
 *
 * Each server keeps its plugins in its own <code>plugins/</code> folder under the server
 * work directory, so which plugins get installed has no effect on any other server.
 * A small sidecar file tracks which Modrinth project each installed jar came from, so
 * updates know what to reinstall.
 */
public class PluginManager {

    /**
     * Supplies the work directory, the server entry, the running state and the change notification
     * that every action here relies on.
     */
    private final MinecraftServerManager mgr;
    private final ModrinthClient modrinth = new ModrinthClient();
    /**
     * Shared by every instance and only used to serialize the sidecar map.
     */
    private static final Gson gson = new GsonBuilder().create();

    public PluginManager(MinecraftServerManager mgr) {
        this.mgr = mgr;
    }

    /**
     * The three Modrinth fields are null for any jar that has no entry in the sidecar map.
     */
    public record InstalledPlugin(String jarFile, String name, String version, String description,
                                  String modrinthProjectId, String modrinthProjectSlug, String iconUrl) {}
    public record SearchResult(String projectId, String slug, String title, String description,
                               String iconUrl, long downloads) {}
    public record VersionOption(String versionId, String versionNumber, String versionType,
                                List<String> gameVersions) {}
    /**
     * checked is false only when no sidecar record exists, in which case no request is made; error
     * is non-null when a request was made but gave no usable answer.
     */
    public record UpdateCheck(boolean checked, boolean updateAvailable, String latestVersionNumber, String error) {}
    /**
     * restartPending is true when the server was running at the moment of the change.
     */
    public record ActionResult(boolean success, String message, boolean restartPending) {}

    /**
     * The value stored per jar name in the sidecar; versionId is what checkUpdate compares against
     * Modrinth's latest version.
     */
    private record InstallRecord(String projectId, String projectSlug, String versionId, String iconUrl) {}

    /**
     * Builds one entry per jar by combining its embedded descriptor with its sidecar record,
     * loading the sidecar once for all jars.
     */
    public List<InstalledPlugin> listInstalled() {
        File pluginsDir = new File(mgr.resolveWorkDir(), "plugins");
        List<InstalledPlugin> out = new ArrayList<>();
        // The suffix test ignores case, so "Foo.JAR" is listed. listFiles gives null when the
        // folder is missing, which yields an empty list.
        File[] jars = pluginsDir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) return out;
        Map<String, InstallRecord> mapping = loadMapping(pluginsDir);
        for (File jar : jars) {
            PluginYaml y = readPluginYaml(jar);
            InstallRecord rec = mapping.get(jar.getName());
            // When the descriptor can't be read, the jar's file name stands in as the name, with
            // "?" as version and an empty description.
            out.add(new InstalledPlugin(
                    jar.getName(),
                    y != null ? y.name() : jar.getName(),
                    y != null ? y.version() : "?",
                    y != null ? y.description() : "",
                    rec != null ? rec.projectId() : null,
                    rec != null ? rec.projectSlug() : null,
                    rec != null ? rec.iconUrl() : null
            ));
        }
        // Sorting ignores case, so "essentials" comes before "LuckPerms".
        out.sort(Comparator.comparing(InstalledPlugin::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Returns at most the 15 hits requested from Modrinth; network errors propagate to the caller.
     */
    public List<SearchResult> search(String query) throws Exception {
        List<SearchResult> out = new ArrayList<>();
        for (ModrinthClient.SearchHit h : modrinth.search(query, 15)) {
            out.add(new SearchResult(h.projectId(), h.slug(), h.title(), h.description(), h.iconUrl(), h.downloads()));
        }
        return out;
    }

    public List<VersionOption> listVersions(String projectId) throws Exception {
        List<VersionOption> out = new ArrayList<>();
        // Filtered by the server's game version, or by "" when that version is blank or "latest".
        for (ModrinthClient.VersionInfo v : modrinth.listVersions(projectId, resolveGameVersion())) {
            out.add(new VersionOption(v.versionId(), v.versionNumber(), v.versionType(), v.gameVersions()));
        }
        return out;
    }

    /**
     * Only jars with a sidecar record are checked; exceptions from Modrinth become an error
     * message instead of being thrown.
     */
    public UpdateCheck checkUpdate(String jarFile) {
        File pluginsDir = new File(mgr.resolveWorkDir(), "plugins");
        InstallRecord rec = loadMapping(pluginsDir).get(jarFile);
        if (rec == null) return new UpdateCheck(false, false, null, null); // not Modrinth-managed (or never known) — skip silently
        try {
            ModrinthClient.VersionInfo latest = modrinth.latestVersion(rec.projectId(), resolveGameVersion());
            if (latest == null) return new UpdateCheck(true, false, null, "No compatible version found on Modrinth.");
            // Any difference in version id counts as an update: recorded "abc" with latest "def"
            // gives true.
            boolean available = !latest.versionId().equals(rec.versionId());
            return new UpdateCheck(true, available, latest.versionNumber(), null);
        } catch (Exception e) {
            return new UpdateCheck(true, false, null, "Update check failed: " + e.getMessage());
        }
    }

    /**
     * Downloads the chosen or latest version into the plugins folder and records its origin under
     * the downloaded file's name.
     */
    public ActionResult install(String projectId, String projectSlug, String versionId, String iconUrl) {
        File pluginsDir = new File(mgr.resolveWorkDir(), "plugins");
        //noinspection ResultOfMethodCallIgnored
        pluginsDir.mkdirs();
        try {
            ModrinthClient.VersionInfo version = resolveVersion(projectId, versionId);
            if (version == null) return new ActionResult(false, "No compatible version found for this server.", false);
            // File names that would resolve outside the plugins folder, such as "../server.jar",
            // give null and end up as a failed result through the catch below.
            File dest = resolveInside(pluginsDir, version.fileName());
            if (dest == null) throw new IOException("Invalid plugin file name: " + version.fileName());
            modrinth.downloadAndVerify(version, dest);
            // The sidecar is loaded and written only after the download has returned, so an entry
            // is never added for a download that threw.
            Map<String, InstallRecord> mapping = loadMapping(pluginsDir);
            mapping.put(dest.getName(), new InstallRecord(projectId, projectSlug, version.versionId(), iconUrl));
            saveMapping(pluginsDir, mapping);
            mgr.markConfigChanged();
            return new ActionResult(true, "Installed " + dest.getName() + " (" + version.versionNumber() + ").", mgr.isRunning());
        } catch (Exception e) {
            return new ActionResult(false, "Install failed: " + e.getMessage(), false);
        }
    }

    public ActionResult update(String jarFile, String versionId) {
        File pluginsDir = new File(mgr.resolveWorkDir(), "plugins");
        Map<String, InstallRecord> mapping = loadMapping(pluginsDir);
        InstallRecord rec = mapping.get(jarFile);
        // Jars without a sidecar record have no known project to fetch from, so they can't be
        // updated.
        if (rec == null) return new ActionResult(false, "Not installed via PteroWrapper — no known Modrinth project to update from.", false);
        try {
            ModrinthClient.VersionInfo target = resolveVersion(rec.projectId(), versionId);
            if (target == null) return new ActionResult(false, "No compatible version found on Modrinth.", false);
            File dest = resolveInside(pluginsDir, target.fileName());
            if (dest == null) throw new IOException("Invalid plugin file name: " + target.fileName());
            modrinth.downloadAndVerify(target, dest);
            // Only delete the old file if the new one actually wrote to a different filename —
            // if download failed this line is never reached, leaving the old jar fully intact.
            if (!target.fileName().equals(jarFile)) {
                // Reached only when the new file name differs, so the freshly downloaded jar is
                // never the one deleted.
                File oldJar = resolveInside(pluginsDir, jarFile);
                if (oldJar != null) {
                    //noinspection ResultOfMethodCallIgnored
                    oldJar.delete();
                }
                // Dropping the old key keeps the sidecar from pointing at a jar that was just
                // deleted.
                mapping.remove(jarFile);
            }
            // Project id, slug and icon carry over from the old record and only the version id
            // changes; when the file name is unchanged this overwrites the same key.
            mapping.put(dest.getName(), new InstallRecord(rec.projectId(), rec.projectSlug(), target.versionId(), rec.iconUrl()));
            saveMapping(pluginsDir, mapping);
            mgr.markConfigChanged();
            return new ActionResult(true, "Updated to " + target.versionNumber() + ".", mgr.isRunning());
        } catch (Exception e) {
            return new ActionResult(false, "Update failed: " + e.getMessage(), false);
        }
    }

    /**
     * Deletes the jar first and touches the sidecar only after the delete succeeds.
     */
    public ActionResult remove(String jarFile) {
        File pluginsDir = new File(mgr.resolveWorkDir(), "plugins");
        File jar = resolveInside(pluginsDir, jarFile);
        // A name that resolves outside the folder is reported the same way as a missing file.
        if (jar == null || !jar.exists()) return new ActionResult(false, "Not found.", false);
        if (!jar.delete()) return new ActionResult(false, "Failed to delete the jar file.", false);
        Map<String, InstallRecord> mapping = loadMapping(pluginsDir);
        // The sidecar is rewritten only when the jar actually had an entry, so removing a manually
        // added jar leaves the file alone.
        if (mapping.remove(jarFile) != null) saveMapping(pluginsDir, mapping);
        mgr.markConfigChanged();
        return new ActionResult(true, "Removed " + jarFile + ".", mgr.isRunning());
    }

    /**
     * Resolve a specific version when given one (e.g. from the UI version picker), or the
     * latest compatible one otherwise. A specific versionId is looked up among all of the
     * project's versions, so it need not be the latest one.
     */
    private ModrinthClient.VersionInfo resolveVersion(String projectId, String versionId) throws Exception {
        // A null or blank versionId falls through to the latest compatible version.
        if (versionId != null && !versionId.isBlank()) {
            for (ModrinthClient.VersionInfo v : modrinth.listVersions(projectId, null)) {
                if (v.versionId().equals(versionId)) return v;
            }
            // An id not found among the project's versions gives null, which callers report as no
            // compatible version.
            return null;
        }
        return modrinth.latestVersion(projectId, resolveGameVersion());
    }

    /** "latest" carries no game-version info for Modrinth to filter by. */
    private String resolveGameVersion() {
        String pv = mgr.getEntry().paperVersion;
        // "1.20.4" passes through unchanged; "" or "Latest" becomes "".
        return (pv.isBlank() || pv.equalsIgnoreCase("latest")) ? "" : pv;
    }

    private record PluginYaml(String name, String version, String description) {}

    /**
     * Returns null when the jar can't be opened as a zip, has neither descriptor, or its YAML top
     * level is not a map.
     */
    private PluginYaml readPluginYaml(File jar) {
        try (ZipFile zf = new ZipFile(jar)) {
            // Fall back to paper-plugin.yml when the jar has no plugin.yml.
            ZipEntry entry = zf.getEntry("plugin.yml");
            if (entry == null) entry = zf.getEntry("paper-plugin.yml");
            if (entry == null) return null;
            try (InputStream in = zf.getInputStream(entry)) {
                Object loaded = new Yaml().load(in);
                if (!(loaded instanceof Map<?, ?> data)) return null;
                // String.valueOf keeps non-string YAML values readable, so a version written as 2
                // becomes "2".
                String name = data.get("name") != null ? String.valueOf(data.get("name")) : jar.getName();
                String version = data.get("version") != null ? String.valueOf(data.get("version")) : "?";
                String description = data.get("description") != null ? String.valueOf(data.get("description")) : "";
                return new PluginYaml(name, version, description);
            }
        } catch (Exception e) {
            // Any read or parse error leads to the file-name fallback in listInstalled.
            return null;
        }
    }

    /** Returns the file for the given name within dir, or null if it would lie outside dir. */
    private static File resolveInside(File dir, String name) {
        // Null or blank names are rejected before any path work.
        if (name == null || name.isBlank()) return null;
        File f = new File(dir, name);
        try {
            // Canonical paths resolve ".." and symlinks. Path.startsWith compares whole
            // components, so a sibling folder "plugins-old" does not count as inside "plugins".
            Path base = dir.getCanonicalFile().toPath();
            Path target = f.getCanonicalFile().toPath();
            // The folder itself is rejected too, so a name such as "." can't be treated as a
            // plugin file.
            return target.startsWith(base) && !target.equals(base) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private File mappingFile(File pluginsDir) {
        // Starts with a dot and doesn't end in ".jar", so the jar filter in listInstalled never
        // picks it up.
        return new File(pluginsDir, ".pterowrapper-installed.json");
    }

    private Map<String, InstallRecord> loadMapping(File pluginsDir) {
        File f = mappingFile(pluginsDir);
        // Insertion order is kept, so saving writes entries back in the order they were read and
        // added.
        Map<String, InstallRecord> out = new LinkedHashMap<>();
        if (!f.exists()) return out;
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            // projectId and versionId are required; if a record lacks them, parsing stops there
            // and only the entries read before it stay in the map.
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                // projectSlug and iconUrl are optional, and a missing or JSON null value becomes
                // "".
                out.put(e.getKey(), new InstallRecord(
                        o.get("projectId").getAsString(),
                        o.has("projectSlug") && !o.get("projectSlug").isJsonNull() ? o.get("projectSlug").getAsString() : "",
                        o.get("versionId").getAsString(),
                        o.has("iconUrl") && !o.get("iconUrl").isJsonNull() ? o.get("iconUrl").getAsString() : ""
                ));
            }
        } catch (Exception ignored) {
            // A corrupt mapping file just means all plugins show as manually-installed.
        }
        return out;
    }

    /**
     * Replaces the whole sidecar file with the given map. Write errors are ignored, so the calling
     * action still reports its own result.
     */
    private void saveMapping(File pluginsDir, Map<String, InstallRecord> mapping) {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, InstallRecord> e : mapping.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("projectId", e.getValue().projectId());
            o.addProperty("projectSlug", e.getValue().projectSlug());
            o.addProperty("versionId", e.getValue().versionId());
            o.addProperty("iconUrl", e.getValue().iconUrl());
            root.add(e.getKey(), o);
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(mappingFile(pluginsDir)), StandardCharsets.UTF_8)) {
            gson.toJson(root, w);
        } catch (IOException ignored) {}
    }
}
