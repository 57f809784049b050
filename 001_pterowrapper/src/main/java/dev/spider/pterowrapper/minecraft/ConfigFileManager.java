package dev.spider.pterowrapper.minecraft;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import org.yaml.snakeyaml.Yaml;

/**
 * The editor for the server's configuration files other than server.properties
 * ({@link ServerPropertiesManager}'s): bukkit.yml, spigot.yml, the config/ folder's files,
 * plugins' config files and the like. Text is saved only after it parses.
 *
 * Every path is relative to the server's working directory and goes through {@link PathSafety}.
 */
public class ConfigFileManager {

    /** How deep below the working directory config files are looked for (plugins/&lt;name&gt;/sub/file.yml). */
    private static final int MAX_DEPTH = 4;

    /**
     * path is relative to the working directory with '/' separators, size is in bytes, and
     * modified is File.lastModified()'s epoch milliseconds.
     */
    public record ConfigFile(String path, long size, long modified) {}
    /**
     * content is null whenever success is false; message is null when success is true.
     */
    public record ReadResult(boolean success, String message, String path, String content) {}
    public record ActionResult(boolean success, String message, boolean restartPending) {}

    private final MinecraftServerManager mgr;

    public ConfigFileManager(MinecraftServerManager mgr) { this.mgr = mgr; }

    /** The YAML, JSON and .properties files that exist in the working directory, its config/ and plugins/ folders. */
    public List<ConfigFile> list() {
        // list() doesn't go through PathSafety, because every path it walks starts inside base.
        Path base = mgr.resolveWorkDir().toPath();
        List<ConfigFile> out = new ArrayList<>();
        if (!Files.isDirectory(base)) return out;
        // The walk's stream holds open directory handles, so it has to be closed. Errors met
        // during the walk come out of the stream as UncheckedIOException.
        try (Stream<Path> stream = Files.walk(base, MAX_DEPTH)) {
            // The same isEditable rule as read() and save() applies, so list() only shows files
            // those two accept.
            stream.filter(Files::isRegularFile)
                  .filter(p -> isEditable(base.relativize(p)))
                  .forEach(p -> {
                      File f = p.toFile();
                      // Separators become '/' so the listed path can be passed back to read() or
                      // save() as is, and matches isEditable's "config/" and "plugins/" prefixes
                      // on every platform.
                      out.add(new ConfigFile(base.relativize(p).toString().replace(File.separatorChar, '/'),
                              f.length(), f.lastModified()));
                  });
        } catch (IOException | UncheckedIOException ignored) {
            // A folder that can't be read just lists fewer files.
        }
        // Sorted without regard to case, so the order doesn't depend on the order the file system
        // walks in.
        out.sort((a, b) -> a.path().compareToIgnoreCase(b.path()));
        return out;
    }

    public ReadResult read(String relativePath) {
        File f;
        try { f = PathSafety.resolve(mgr.resolveWorkDir(), relativePath); }
        catch (SecurityException e) { return new ReadResult(false, e.getMessage(), relativePath, null); }
        // The rule is applied to the file as resolved, not to the raw input, so it is the same
        // rule list() uses.
        if (!isEditable(mgr.resolveWorkDir().toPath().relativize(f.toPath())))
            return new ReadResult(false, "Not an editable config file.", relativePath, null);
        if (!f.isFile()) return new ReadResult(false, "Not found.", relativePath, null);
        try {
            return new ReadResult(true, null, relativePath, Files.readString(f.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new ReadResult(false, "Could not read the file: " + e.getMessage(), relativePath, null);
        }
    }

    /** Writes {@code content} only after it parses as the file's format; the file is left as it was otherwise. */
    public ActionResult save(String relativePath, String content) {
        File f;
        try { f = PathSafety.resolve(mgr.resolveWorkDir(), relativePath); }
        catch (SecurityException e) { return new ActionResult(false, e.getMessage(), false); }
        if (!isEditable(mgr.resolveWorkDir().toPath().relativize(f.toPath())))
            return new ActionResult(false, "Not an editable config file.", false);
        if (!f.isFile()) return new ActionResult(false, "Not found.", false);
        // Null content is treated as empty text. It is written only if empty text parses for the
        // file's format.
        String text = content == null ? "" : content;
        try {
            switch (extension(f.getName())) {
                // loadAll parses lazily. Walking every document forces a syntax error in any
                // document of a multi-document file to show up here.
                case "yml", "yaml" -> new Yaml().loadAll(text).forEach(doc -> { });
                case "json" -> JsonParser.parseString(text);
                // Only .properties files reach this branch, since isEditable allows just four
                // extensions.
                default -> new Properties().load(new StringReader(text));
            }
        } catch (Exception e) {
            return new ActionResult(false, "Not saved — the text does not parse: " + e.getMessage(), false);
        }
        try {
            Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new ActionResult(false, "Failed to write the file: " + e.getMessage(), false);
        }
        // The restart flag is read after marking, so the answer reflects this save.
        mgr.markConfigChanged();
        return new ActionResult(true, "Saved " + relativePath + ". Restart the server for changes to take effect.",
                mgr.isConfigRestartPending());
    }

    /** Top-level files, and files under config/ and plugins/; server.properties stays ServerPropertiesManager's. */
    private static boolean isEditable(Path relative) {
        String rel = relative.toString().replace(File.separatorChar, '/');
        // An empty path means the working directory itself. ".." means outside it. Names starting
        // with "." are hidden files.
        if (rel.isEmpty() || rel.startsWith("..") || rel.equals("server.properties")
                || relative.getFileName().toString().startsWith(".")) return false;
        // A file in the working directory itself, or at any depth under config/ or plugins/
        // (list() stops at MAX_DEPTH).
        boolean placed = relative.getNameCount() == 1 || rel.startsWith("config/") || rel.startsWith("plugins/");
        return placed && switch (extension(rel)) {
            case "yml", "yaml", "json", "properties" -> true;
            default -> false;
        };
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // Lowercased with Locale.ROOT, so "Bukkit.YML" gives "yml" whatever the default locale. A
        // name with no dot gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
