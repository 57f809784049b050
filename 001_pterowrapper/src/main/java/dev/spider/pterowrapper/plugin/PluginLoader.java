package dev.spider.pterowrapper.plugin;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.discord.DiscordBotPlugin;
import dev.spider.pterowrapper.util.Errors;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.zip.ZipFile;

/**
 * Loads the Discord bot integration via dynamic JAR plugin loading.
 *
 * This class does NOT import anything from the discordbot package at compile time.
 * It scans the plugins/ folder for JARs containing the Discord bot entry point,
 * creates a child classloader for each candidate, and instantiates the manager
 * via reflection.
 */
public final class PluginLoader {

    private static final String DISCORD_PLUGIN_CLASS =
            "dev.spider.pterowrapper.discordbot.DiscordBotManagerImpl";

    /**
     * Returns true if a JAR in {@code pluginsDir} contains the Discord bot
     * entry point class.
     */
    public static boolean isDiscordPluginAvailable(File pluginsDir) {
        // listFiles returns null when pluginsDir is missing or not a directory, and that case
        // reports false.
        File[] jars = pluginsDir.listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
        if (jars == null) return false;
        String entryPath = DISCORD_PLUGIN_CLASS.replace('.', '/') + ".class";
        for (File jar : jars) {
            // Only the zip entry is checked. No class is loaded and nothing is initialized here.
            try (ZipFile zf = new ZipFile(jar)) {
                if (zf.getEntry(entryPath) != null) return true;
            } catch (Exception ignored) {
                // not a valid JAR / can't read — skip
            }
        }
        return false;
    }

    /**
     * Scans {@code pluginsDir} for a JAR that contains the Discord bot entry-point
     * class, creates a child {@link URLClassLoader} for it, and instantiates the
     * {@link DiscordBotPlugin} via reflection.
     *
     * @param pluginsDir  directory to scan for plugin JARs
     * @param wrapper     the PteroWrapper instance to pass to the plugin constructor
     * @return the loaded plugin, or {@code null} if no Discord plugin JAR was found
     *         or loading failed.
     */
    public static DiscordBotPlugin loadDiscordPlugin(File pluginsDir, PteroWrapper wrapper) {
        File[] jars = pluginsDir.listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
        if (jars == null) return null;

        for (File jar : jars) {
            URLClassLoader loader = null;
            try {
                loader = new URLClassLoader(
                        new URL[]{ jar.toURI().toURL() },
                        PteroWrapper.class.getClassLoader());

                Class<?> cls;
                try {
                    // Passing true runs static initializers now, so their failures reach the catch
                    // below and get logged.
                    cls = Class.forName(DISCORD_PLUGIN_CLASS, true, loader);
                } catch (ClassNotFoundException e) {
                    loader.close();
                    continue; // not the Discord plugin JAR, try next
                }
                // On success the loader is left open on purpose. The plugin loads its other
                // classes through it later, and closing it would break those loads. The first JAR
                // holding the class wins, and listFiles order is not specified.
                return (DiscordBotPlugin) cls.getDeclaredConstructor(PteroWrapper.class)
                                             .newInstance(wrapper);

            } catch (Exception e) {
                wrapper.log("[Plugin] Failed to load " + jar.getName() + ": " + Errors.describe(e));
                if (loader != null) {
                    try { loader.close(); } catch (Exception ignored) {}
                }
            }
        }
        return null;
    }

    private PluginLoader() {}
}
