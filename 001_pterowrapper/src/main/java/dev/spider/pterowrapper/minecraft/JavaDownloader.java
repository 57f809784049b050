/*
 * Installs a Java runtime for a given major version into a per-version cache folder and returns
 * the path of its java binary. A valid version whose folder already holds a binary is returned at
 * once. Otherwise it detects the OS and CPU, asks the Adoptium API for one matching release,
 * downloads the archive, checks its SHA-256 hash, extracts it and looks up the binary again. One
 * HttpClient serves both the API query and the download. Every failure is logged through the
 * caller's consumer and turned into a null result rather than thrown.
 */
package dev.spider.pterowrapper.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.util.Errors;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a Java runtime on demand instead of assuming "java" is on PATH.
 *
 * For a requested major version (e.g. "21") we check
 * ${dataDir}/runtime/java/<version>/, and if it's missing, resolve a real
 * release via the Adoptium API, download it, verify its SHA-256, and extract
 * it there. The returned path can then be launched directly.
 */
public class JavaDownloader {

    private static final String API_BASE = "https://api.adoptium.net/v3/assets/feature_releases";

    /**
     * Holds the package fields from the first release's first binary entry; sha256 is the expected
     * hex digest that is checked against the downloaded file.
     */
    private record Resolved(String releaseName, String downloadUrl, String downloadName, String sha256) {}

    private final PteroWrapper wrapper;
    /**
     * Each major version is extracted into its own subfolder here. Archives are downloaded into
     * this folder itself, so they never sit inside a version folder that findJavaBinary searches.
     */
    private final File cacheDir;

    /**
     * Shared by resolve and downloadTo; only the connect timeout lives here, and each request sets
     * its own overall timeout (15 seconds for the API, 10 minutes for the download).
     */
    private final HttpClient http;

    public JavaDownloader(PteroWrapper wrapper) {
        this.wrapper = wrapper;
        this.cacheDir = new File(wrapper.getDataDir(), "runtime/java");
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Looks one level into the cause chain, so an InterruptedException wrapped once is still seen
     * as a cancellation.
     */
    private boolean isInterruption(Throwable e) {
        return e instanceof InterruptedException || (e.getCause() instanceof InterruptedException);
    }

    /**
     * Returns the absolute path of a java binary for {@code majorVersion},
     * downloading and extracting Temurin (Adoptium) if it isn't cached yet.
     * Returns null when no version is given or on any failure; failures are
     * reported through {@code logger}.
     */
    public String ensureInstalled(String majorVersion, Consumer<String> logger) {
        if (majorVersion == null || majorVersion.isBlank()) return null;
        String major = majorVersion.trim();
        // Accepts one to three digits only: " 21 " passes after trimming, while "21.0.2" or
        // "jdk21" are rejected before any file or network access.
        if (!major.matches("\\d{1,3}")) {
            logger.accept("[ERROR] Invalid java-version '" + major + "' — expected a major version number like \"21\".");
            return null;
        }

        File versionDir = new File(cacheDir, major);
        // A cached binary skips the network entirely; its checksum is not checked again on later
        // calls.
        File existing = findJavaBinary(versionDir);
        if (existing != null) return existing.getAbsolutePath();

        try {
            Platform platform = detectPlatform();
            if (platform == null) {
                logger.accept("[ERROR] Unsupported OS/architecture for JDK auto-download: "
                    + System.getProperty("os.name") + " / " + System.getProperty("os.arch"));
                return null;
            }

            logger.accept("Resolving Temurin JDK " + major + " for " + platform.os + "/" + platform.arch + "...");
            Resolved r = resolve(major, platform, logger);
            if (r == null) return null;

            versionDir.mkdirs();
            File archive = new File(cacheDir, r.downloadName());

            logger.accept("Downloading " + r.downloadName() + "...");
            downloadTo(r.downloadUrl(), archive);

            // The hash is checked before extraction, so a bad download never writes into
            // versionDir. Deleting the archive on mismatch means the next call downloads it again.
            String actual = sha256(archive);
            if (!actual.equalsIgnoreCase(r.sha256())) {
                archive.delete();
                logger.accept("[ERROR] SHA-256 mismatch for " + r.downloadName() + " — expected " + r.sha256() + " but got " + actual + ". Refusing to use this JDK.");
                return null;
            }
            logger.accept("Extracting " + r.downloadName() + "...");
            extract(archive, versionDir, platform);
            archive.delete();

            File javaBin = findJavaBinary(versionDir);
            if (javaBin == null) {
                logger.accept("[ERROR] java binary not found after extracting Temurin " + major + ".");
                return null;
            }
            // Marks the binary as runnable in case extraction did not keep the executable
            // permission; the boolean result is ignored.
            javaBin.setExecutable(true);
            logger.accept("Temurin JDK " + major + " installed and verified: " + javaBin.getAbsolutePath());
            return javaBin.getAbsolutePath();
        } catch (Exception e) {
            // Setting the interrupt flag again lets callers further up still see that the thread
            // was cancelled.
            if (isInterruption(e)) {
                Thread.currentThread().interrupt();
                logger.accept("Java runtime download cancelled.");
                return null;
            }
            logger.accept("[ERROR] Java runtime download failed: " + Errors.describe(e));
            return null;
        }
    }

    // --- platform detection ---

    private record Platform(String os, String arch, String archiveExt) {}

    private Platform detectPlatform() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        String archName = System.getProperty("os.arch", "").toLowerCase();

        String os;
        if (osName.contains("linux")) os = "linux";
        else if (osName.contains("mac") || osName.contains("darwin")) os = "mac";
        else if (osName.contains("win")) os = "windows";
        else return null;

        String arch;
        // Maps the JVM's os.arch names to the API's architecture values: "amd64" or "x86_64"
        // becomes "x64". Any other architecture, such as 32-bit x86, gives null and the install
        // stops.
        if (archName.contains("aarch64") || archName.contains("arm64")) arch = "aarch64";
        else if (archName.contains("amd64") || archName.contains("x86_64")) arch = "x64";
        else return null;

        // The extension alone decides how extract unpacks the archive: zip in-process for Windows,
        // external tar for everything else.
        return new Platform(os, arch, os.equals("windows") ? "zip" : "tar.gz");
    }

    // --- Adoptium API ---

    private Resolved resolve(String majorVersion, Platform platform, Consumer<String> logger) throws Exception {
        // "ga" limits results to general-availability builds, and page_size=1 asks for a single
        // release, so only the first result is ever used.
        String url = API_BASE + "/" + majorVersion + "/ga"
            + "?architecture=" + platform.arch
            + "&image_type=jdk"
            + "&os=" + platform.os
            + "&vendor=eclipse"
            + "&jvm_impl=hotspot"
            + "&page_size=1";

        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .GET().build();

        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        // A 404 from this endpoint is reported as an unknown major version rather than as a
        // generic HTTP failure.
        if (resp.statusCode() == 404) {
            logger.accept("[ERROR] No Temurin JDK found for major version " + majorVersion + " (typo, or not a released major version?)");
            return null;
        }
        if (resp.statusCode() != 200) {
            logger.accept("[ERROR] Adoptium API returned HTTP " + resp.statusCode() + " for JDK " + majorVersion);
            return null;
        }

        JsonArray releases = JsonParser.parseString(resp.body()).getAsJsonArray();
        if (releases.isEmpty()) {
            logger.accept("[ERROR] No Temurin JDK builds found for major version " + majorVersion);
            return null;
        }

        JsonObject release = releases.get(0).getAsJsonObject();
        // The query filters already restrict binaries to this OS, architecture and JDK image, so
        // the first entry is used. Any missing field throws, and ensureInstalled's catch reports
        // it as a download failure.
        JsonObject binary = release.getAsJsonArray("binaries").get(0).getAsJsonObject();
        JsonObject pkg = binary.getAsJsonObject("package");

        return new Resolved(
                release.get("release_name").getAsString(),
                pkg.get("link").getAsString(),
                pkg.get("name").getAsString(),
                pkg.get("checksum").getAsString()
        );
    }

    // --- filesystem ---

    private File findJavaBinary(File root) {
        String exe = System.getProperty("os.name", "").toLowerCase().contains("win") ? "java.exe" : "java";
        // After the top-level folder is stripped, Linux and Windows archives place bin/ directly
        // under the version folder.
        File direct = new File(root, "bin/" + exe);
        if (direct.exists()) return direct;

        // macOS .tar.gz bundles keep everything under Contents/Home/
        File macBundle = new File(root, "Contents/Home/bin/" + exe);
        if (macBundle.exists()) return macBundle;
        return null;
    }

    private void extract(File archive, File destDir, Platform platform) throws Exception {
        if (platform.archiveExt.equals("zip")) {
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Drops the first path part, as tar's --strip-components=1 does:
                    // "jdk-x/bin/java.exe" becomes "bin/java.exe". Top-level files with no slash,
                    // and the top-level folder itself (which strips to ""), are skipped.
                    int slash = name.indexOf('/');
                    if (slash < 0) continue;
                    String stripped = name.substring(slash + 1);
                    if (stripped.isBlank()) continue;

                    File out = new File(destDir, stripped);
                    // Skip entries that would resolve outside the destination directory.
                    if (!out.toPath().normalize().startsWith(destDir.toPath().normalize())) continue;
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        // Parent folders are created here because a zip may list a file before its
                        // folder entry, or leave the folder entry out.
                        out.getParentFile().mkdirs();
                        try (OutputStream os = new FileOutputStream(out)) {
                            // Within a ZipInputStream, transferTo copies only the current entry's
                            // data, up to the end of that entry.
                            zis.transferTo(os);
                        }
                    }
                }
            }
        } else {
            // java.util.zip can't read .tar.gz — shell out to tar instead.
            ProcessBuilder pb = new ProcessBuilder("tar", "xf", archive.getAbsolutePath(),
                    "--strip-components=1", "-C", destDir.getAbsolutePath());
            // Merging stderr into stdout leaves a single pipe to drain. Reading it fully before
            // waitFor keeps tar from blocking on a full output buffer.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            String output;
            try (InputStream in = p.getInputStream()) {
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int exit = p.waitFor();
            // A nonzero exit puts tar's combined output into the exception, which ensureInstalled
            // then logs.
            if (exit != 0) throw new IOException("tar extraction failed (exit " + exit + "): " + output);
        }
    }

    private void downloadTo(String url, File dest) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(10))
                .GET().build();
        HttpResponse<InputStream> resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        if (resp.statusCode() != 200) {
            // The unread body stream is closed before throwing so the connection is released.
            resp.body().close();
            throw new IOException("HTTP " + resp.statusCode() + " downloading " + url);
        }
        // Streams straight to disk, overwriting any earlier file of the same name, so the archive
        // is never held in memory.
        try (InputStream in = resp.body(); OutputStream out = new FileOutputStream(dest)) {
            in.transferTo(out);
        }
    }

    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // The file is hashed in 64 KiB chunks rather than read into memory all at once.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // "%02x" gives two lowercase hex digits per byte, with a leading zero where needed: byte
        // -1 becomes "ff" and 10 becomes "0a". The 32 digest bytes become 64 characters, matching
        // the API's hex checksum format.
        for (byte b : digest.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
