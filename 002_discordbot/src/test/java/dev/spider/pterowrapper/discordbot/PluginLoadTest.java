/*
 * Packs this module's target/classes into a jar under pterowrapper-plugins and writes a config.yml
 * with a dashboard on a free port. It then runs PteroWrapper.main on a daemon thread with
 * System.in and System.out redirected. Once startup prints its help prompt, the test logs in over
 * HTTP, posts Discord settings, and polls /api/settings until a lastError appears or 60 seconds
 * pass. Finally it checks both the captured console output and the settings JSON.
 */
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
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The core loads the plugin from pterowrapper-plugins/ when the dashboard's Discord settings are
 * saved, and starts it; with no route to Discord the failure is logged and shown as the last error.
 */
class PluginLoadTest {

    @TempDir
    File dir;

    @Test
    void savedSettingsLoadThePluginJarAndItsFailedConnectionIsReported() throws Exception {
        File plugins = new File(dir, "pterowrapper-plugins");
        plugins.mkdirs();
        // The path is relative, so this expects to run from the module folder after compilation.
        Path classes = Path.of("target/classes");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "discord-plugin.jar")));
             var files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Zip entry names must use '/', so platform separators are replaced.
                jar.putNextEntry(new ZipEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(p));
                jar.closeEntry();
            }
        }
        int port;
        // Binding port 0 lets the OS choose a free port, and the socket is closed right away so
        // the wrapper can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Files.writeString(new File(dir, "config.yml").toPath(), "dashboard: {enabled: true, port: " + port
                + ", bind-address: 127.0.0.1, password: pw}\ntunnels: {entries: [{name: web, port: 1, provider: cloudflared}]}\n");

        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PipedOutputStream console = new PipedOutputStream();
        // The pipe gives the wrapper a console input that stays open with no data until console is
        // closed.
        System.setIn(new PipedInputStream(console));
        // Autoflush makes output visible at once to the loop that waits for the startup text.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Thread main = new Thread(() -> PteroWrapper.main(new String[]{"--data-dir", dir.getPath()}));
            // As a daemon thread, main can't keep the JVM alive after the test ends.
            main.setDaemon(true);
            main.start();
            while (!out.toString(StandardCharsets.UTF_8).contains("For help, type")) Thread.sleep(100);

            HttpClient http = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + port;
            HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(base + "/api/login"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"password\":\"pw\"}")).build(), HttpResponse.BodyHandlers.ofString());
            // Only the name=value part of the first Set-Cookie is sent back; the attributes after
            // ';' are dropped.
            String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            http.send(HttpRequest.newBuilder(URI.create(base + "/api/discord")).header("Cookie", cookie)
                    .POST(HttpRequest.BodyPublishers.ofString("{\"enabled\":true,\"token\":\"MTAx.Gabc.def\",\"guildId\":\"123\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());

            String settings = "";
            long end = System.currentTimeMillis() + 60_000;
            // Stops at the first settings body that contains a lastError string, or after 60000
            // ms; on timeout, the assertions below report the last body received.
            while (!settings.contains("\"lastError\":\"") && System.currentTimeMillis() < end) {
                Thread.sleep(300);
                settings = http.send(HttpRequest.newBuilder(URI.create(base + "/api/settings")).header("Cookie", cookie).GET().build(),
                        HttpResponse.BodyHandlers.ofString()).body();
            }
            String text = out.toString(StandardCharsets.UTF_8);
            assertTrue(text.contains("[Discord Bot] Failed to connect: "), text);
            assertTrue(settings.contains("\"pluginInstalled\":true") && settings.contains("\"connected\":false"), settings);
            assertTrue(settings.contains("\"lastError\":\""), settings);
            // The wrapper is shut down through its singleton before the console pipe is closed.
            PteroWrapper.getInstance().shutdown();
            console.close();
        } finally {
            // System.out is restored even when an assertion fails.
            System.setOut(oldOut);
        }
    }
}
