/*
 * A single test installs Chunky 1.0 from FakeModrinth, marks the 1.1 download as corrupt, and then
 * asks for an update. The update must fail with a hash mismatch. The old jar must stay
 * byte-for-byte the same, and no 1.1 jar or .part file may remain in the plugins directory.
 */
package dev.spider.pterowrapper.minecraft;

import dev.spider.pterowrapper.Harness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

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
    void hashMismatchKeepsTheOldJar() throws Exception {
        try (FakeModrinth modrinth = new FakeModrinth(); Harness h = Harness.start(dir, CONFIG)) {
            PluginManager plugins = h.wrapper.getMinecraftManager("survival").getPluginManager();
            modrinth.attach(plugins);
            // Installs by project id, slug and version id. "V1.0" is the id FakeModrinth derives
            // from Chunky-1.0.jar.
            assertTrue(plugins.install("P1", "chunky", "V1.0", null).success());
            File pluginsDir = new File(dir, "mc/plugins");
            byte[] before = Files.readAllBytes(new File(pluginsDir, "Chunky-1.0.jar").toPath());

            // The corrupt file is set only after the install, so 1.0 downloads normally and only
            // the 1.1 update gets tampered bytes.
            modrinth.corrupt = "Chunky-1.1.jar";
            PluginManager.ActionResult result = plugins.update("Chunky-1.0.jar", null);
            assertFalse(result.success());
            assertTrue(result.message().contains("Hash mismatch"), result.message());
            assertArrayEquals(before, Files.readAllBytes(new File(pluginsDir, "Chunky-1.0.jar").toPath()));
            assertFalse(new File(pluginsDir, "Chunky-1.1.jar").exists());
            // Exactly one file ending in .jar or .part means the failed download left nothing
            // behind.
            assertEquals(1, pluginsDir.list((d, n) -> n.endsWith(".jar") || n.endsWith(".part")).length);
        }
    }
}
