package dev.spider.pterowrapper.minecraft;

import dev.spider.pterowrapper.Harness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginManagerTest {

    @TempDir
    File dir;

    private static final String CONFIG = Harness.config("""
            minecraft:
              servers:
                - {name: survival, jar-file: server.jar, working-directory: mc}
            """);

    @Test
    void searchInstallCheckUpdateUpdateAndRemove() throws Exception {
        try (FakeModrinth modrinth = new FakeModrinth(); Harness h = Harness.start(dir, CONFIG)) {
            PluginManager plugins = h.wrapper.getMinecraftManager("survival").getPluginManager();
            modrinth.attach(plugins);

            List<PluginManager.SearchResult> hits = plugins.search("chunky");
            assertEquals("chunky", hits.get(0).slug());
            assertEquals(1234, hits.get(0).downloads());
            List<PluginManager.VersionOption> versions = plugins.listVersions("P1");
            assertEquals(List.of("1.1", "1.0"), versions.stream().map(PluginManager.VersionOption::versionNumber).toList());

            PluginManager.ActionResult installed = plugins.install("P1", "chunky", "V1.0", null);
            assertTrue(installed.success(), installed.message());
            File pluginsDir = new File(dir, "mc/plugins");
            assertTrue(new File(pluginsDir, "Chunky-1.0.jar").isFile());
            assertTrue(Files.readString(new File(pluginsDir, ".pterowrapper-installed.json").toPath()).contains("V1.0"));
            PluginManager.InstalledPlugin listed = plugins.listInstalled().get(0);
            assertEquals("Chunky", listed.name());
            assertEquals("1.0", listed.version());
            assertEquals("P1", listed.modrinthProjectId());

            PluginManager.UpdateCheck check = plugins.checkUpdate("Chunky-1.0.jar");
            assertTrue(check.updateAvailable());
            assertEquals("1.1", check.latestVersionNumber());

            assertTrue(plugins.update("Chunky-1.0.jar", null).success());
            assertFalse(new File(pluginsDir, "Chunky-1.0.jar").exists());
            assertArrayEquals(modrinth.files.get("Chunky-1.1.jar"), Files.readAllBytes(new File(pluginsDir, "Chunky-1.1.jar").toPath()));
            assertFalse(plugins.checkUpdate("Chunky-1.1.jar").updateAvailable());

            assertTrue(plugins.remove("Chunky-1.1.jar").success());
            assertTrue(plugins.listInstalled().isEmpty());
        }
    }

    @Test
    void hashMismatchKeepsTheOldJar() throws Exception {
        try (FakeModrinth modrinth = new FakeModrinth(); Harness h = Harness.start(dir, CONFIG)) {
            PluginManager plugins = h.wrapper.getMinecraftManager("survival").getPluginManager();
            modrinth.attach(plugins);
            assertTrue(plugins.install("P1", "chunky", "V1.0", null).success());
            File pluginsDir = new File(dir, "mc/plugins");
            byte[] before = Files.readAllBytes(new File(pluginsDir, "Chunky-1.0.jar").toPath());

            modrinth.corrupt = "Chunky-1.1.jar";
            PluginManager.ActionResult result = plugins.update("Chunky-1.0.jar", null);
            assertFalse(result.success());
            assertTrue(result.message().contains("Hash mismatch"), result.message());
            assertArrayEquals(before, Files.readAllBytes(new File(pluginsDir, "Chunky-1.0.jar").toPath()));
            assertFalse(new File(pluginsDir, "Chunky-1.1.jar").exists());
            assertEquals(1, pluginsDir.list((d, n) -> n.endsWith(".jar") || n.endsWith(".part")).length);
        }
    }
}
