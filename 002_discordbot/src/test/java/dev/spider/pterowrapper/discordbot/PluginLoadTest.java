package dev.spider.pterowrapper.discordbot;

import dev.spider.pterowrapper.PteroWrapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The core loads the plugin from pterowrapper-plugins/ and starts it; with no route to Discord it logs the failure. */
class PluginLoadTest {

    @TempDir
    File dir;

    @Test
    void coreLoadsThePluginJarAndReportsTheFailedConnection() throws Exception {
        File plugins = new File(dir, "pterowrapper-plugins");
        plugins.mkdirs();
        Path classes = Path.of("target/classes");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "discord-plugin.jar")));
             var files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new ZipEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(p));
                jar.closeEntry();
            }
        }
        Files.writeString(new File(dir, "config.yml").toPath(), """
                dashboard: {enabled: false}
                discord:
                  bot: {enabled: true, token: "MTAx.Gabc.def", guild-id: "123"}
                """);

        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PipedOutputStream console = new PipedOutputStream();
        System.setIn(new PipedInputStream(console));
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Thread main = new Thread(() -> PteroWrapper.main(new String[]{"--data-dir", dir.getPath()}));
            main.setDaemon(true);
            main.start();
            long end = System.currentTimeMillis() + 60_000;
            while (!out.toString(StandardCharsets.UTF_8).contains("[Discord Bot] Failed to connect: ")
                    && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            String text = out.toString(StandardCharsets.UTF_8);
            assertTrue(text.contains("[Discord Bot] Failed to connect: "), text);
            PteroWrapper.getInstance().shutdown();
            console.close();
        } finally {
            System.setOut(oldOut);
        }
    }
}
