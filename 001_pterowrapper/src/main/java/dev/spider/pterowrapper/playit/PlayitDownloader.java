package dev.spider.pterowrapper.playit;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.util.Errors;
import dev.spider.pterowrapper.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the playit.gg agent binary for the host OS/arch.
 *
 * Linux and Windows binaries come from the official playit-agent GitHub
 * releases. The prebuilt macOS copy is fetched from a fixed, SHA-256-pinned
 * URL since playit.gg publishes no official macOS build of their own.
 *
 * Where binaries are stored:
 *   <dataDir>/runtime/playit/<binary>
 */
public class PlayitDownloader {

    // ── Release URLs ──────────────────────────────────────────────────────────

    /** Direct download base URL for playit-agent GitHub release assets. */
    private static final String RELEASES_BASE =
            "https://github.com/playit-cloud/playit-agent/releases/latest/download/";

    /**
     * Direct download URL for a macOS (universal) playit agent build, used
     * only as a fallback since playit.gg themselves do not publish an
     * official macOS build. Verified against {@link #MACOS_BUILD_SHA256}
     * before the binary is used.
     */
    private static final String MACOS_BUILD_URL =
            "https://builds.example/minecraft-plugins/plugins/TunnelMC/playitd-macos-universal-v1.0.10/playitd";

    /** SHA-256 of the binary expected from {@link #MACOS_BUILD_URL}. */
    private static final String MACOS_BUILD_SHA256 =
            "4cc5faffedc8c1a805078c8bdabccadef2dd3661dcc9c55141a3e40622bc523e";

    // ── Fields ────────────────────────────────────────────────────────────────

    private final PteroWrapper wrapper;
    private final File         playitDir;

    /**
     * Volatile so a path set by ensureInstalled on one thread is visible to getBinary on another.
     * It stays null until an install step succeeds.
     */
    private volatile String binaryPath;

    public PlayitDownloader(PteroWrapper wrapper) {
        this.wrapper  = wrapper;
        this.playitDir = new File(wrapper.getDataDir(), "runtime/playit");
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public boolean ensureInstalled() {
        // The cached path is reused only while the file still exists. If it was removed, the
        // lookup runs again, starting with the local directory.
        if (binaryPath != null && new File(binaryPath).exists()) return true;

        String os = detectOS();

        // 1. Check if already installed
        File existing = new File(playitDir, binaryName(os));
        // The file must also be executable, so a copy that never got its execute bit falls
        // through. A later download then overwrites it.
        if (existing.exists() && existing.canExecute()) {
            binaryPath = existing.getAbsolutePath();
            wrapper.log("[Tunnel/playit] Found existing binary: " + binaryPath);
            return true;
        }

        // 2. Check system PATH as fallback
        String systemBin = FileUtils.findExecutable("playitd");
        // A copy on the system PATH is preferred over downloading but not over the local copy. It
        // is used as is, with no hash check.
        if (systemBin != null) {
            binaryPath = systemBin;
            wrapper.log("[Tunnel/playit] Using system playitd: " + systemBin);
            return true;
        }

        // 3. Download (macOS from the pinned build, others from GitHub releases)
        if (os.equals("darwin")) return downloadMacos();
        return downloadReleaseAsset(os);
    }

    /**
     * Null until ensureInstalled has returned true at least once.
     */
    public String getBinary()   { return binaryPath; }

    /**
     * Returns true if the host OS is macOS. playit.gg does not ship a macOS
     * binary, but the wrapper can still download a prebuilt one from
     * {@link #MACOS_BUILD_URL}.
     */
    public boolean isMacOS() { return detectOS().equals("darwin"); }

    // ── playit.gg release download ────────────────────────────────────────────

    /**
     * Downloads the playit agent binary for the host platform directly from
     * playit.gg's GitHub releases.
     *
     * Known release asset names (from playit-cloud/playit-agent releases):
     *   Linux AMD64   → playit-linux-amd64
     *   Linux ARM64   → playit-linux-aarch64
     *   Windows AMD64 → playit-windows-x86_64.exe
     *   macOS         → NOT published by playit.gg; handled by {@link #downloadMacos()}
     */
    private boolean downloadReleaseAsset(String os) {
        try {
            playitDir.mkdirs();
            String arch      = detectArch();
            String assetName = releaseAssetName(os, arch);
            if (assetName == null) {
                wrapper.log("[Tunnel/playit] No known release asset for " + os + "-" + arch
                        + ". Place a binary manually at " + new File(playitDir, binaryName(os)).getAbsolutePath());
                return false;
            }

            String downloadUrl = RELEASES_BASE + assetName;
            File binaryFile = new File(playitDir, binaryName(os));

            wrapper.log("[Tunnel/playit] Downloading from: " + downloadUrl);
            downloadFile(downloadUrl, binaryFile);

            if (!binaryFile.exists() || binaryFile.length() == 0) {
                wrapper.log("[Tunnel/playit] Download produced an empty file!");
                return false;
            }
            // Windows needs no execute bit because the .exe name makes the file runnable. The
            // setExecutable result is ignored elsewhere.
            if (!os.equals("windows")) binaryFile.setExecutable(true);

            binaryPath = binaryFile.getAbsolutePath();
            wrapper.log("[Tunnel/playit] playitd installed: " + binaryPath);
            return true;

        } catch (Exception e) {
            wrapper.log("[Tunnel/playit] Download failed: " + Errors.describe(e));
            return false;
        }
    }

    private String releaseAssetName(String os, String arch) {
        return switch (os) {
            // Any arch other than arm64 gets the amd64 asset, since detectArch only ever yields
            // these two values.
            case "linux"   -> arch.equals("arm64")
                              ? "playit-linux-aarch64"
                              : "playit-linux-amd64";
            // Windows always gets the x86_64 asset, whatever the reported arch.
            case "windows" -> "playit-windows-x86_64.exe";
            default        -> null;
        };
    }

    /**
     * playit.gg publishes no official macOS binary, but a prebuilt copy is
     * fetched from a pinned, SHA-256-verified URL as a fallback. If that
     * fetch/verification fails, log manual build/alternative-tunnel
     * instructions instead of silently installing an unverified binary.
     */
    private boolean downloadMacos() {
        try {
            playitDir.mkdirs();
            File binaryFile = new File(playitDir, "playitd");

            wrapper.log("[Tunnel/playit] Downloading macOS build from: " + MACOS_BUILD_URL);
            downloadFile(MACOS_BUILD_URL, binaryFile);

            if (!binaryFile.exists() || binaryFile.length() == 0) {
                wrapper.log("[Tunnel/playit] Download produced an empty file!");
                logMacosManualInstructions();
                return false;
            }

            // The hash is checked after every fetch, whichever of the three download methods
            // produced the file.
            String actualSha256 = sha256(binaryFile);
            // sha256 returns lowercase hex. The case-insensitive compare still matches if the
            // pinned constant is written in uppercase.
            if (!actualSha256.equalsIgnoreCase(MACOS_BUILD_SHA256)) {
                //noinspection ResultOfMethodCallIgnored
                binaryFile.delete(); // don't keep an unverified binary sitting around
                wrapper.log("[Tunnel/playit] SHA-256 mismatch! Expected " + MACOS_BUILD_SHA256
                        + " but got " + actualSha256 + ". Refusing to use this binary.");
                logMacosManualInstructions();
                return false;
            }
            wrapper.log("[Tunnel/playit] SHA-256 verified.");

            // The execute bit is set only after the hash has matched.
            binaryFile.setExecutable(true);
            binaryPath = binaryFile.getAbsolutePath();
            wrapper.log("[Tunnel/playit] playitd (macOS) installed: " + binaryPath);
            return true;

        } catch (Exception e) {
            wrapper.log("[Tunnel/playit] macOS download failed: " + Errors.describe(e));
            logMacosManualInstructions();
            return false;
        }
    }

    private void logMacosManualInstructions() {
        wrapper.log("[Tunnel/playit] playit.gg publishes no official macOS build, and fetching");
        wrapper.log("[Tunnel/playit] the pre-built copy just failed. Build it yourself instead:");
        wrapper.log("[Tunnel/playit]   git clone https://github.com/playit-cloud/playit-agent");
        wrapper.log("[Tunnel/playit]   cd playit-agent && cargo build --release -p playitd");
        wrapper.log("[Tunnel/playit]   cp target/release/playitd " + new File(playitDir, "playitd").getAbsolutePath());
        wrapper.log("[Tunnel/playit] Or use ngrok / cloudflared, which ship official macOS builds.");
    }

    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buf = new byte[65_536];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // %02x gives two hex digits per byte. The 32 digest bytes become 64 characters, the same
        // form as MACOS_BUILD_SHA256.
        for (byte b : digest.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ── HTTP helper ───────────────────────────────────────────────────────────

    /** Downloads {@code url} to {@code dest} using the best available method. */
    private void downloadFile(String url, File dest) throws Exception {
        // Warn if download takes unusually long
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        // The timer only logs. shutdownNow in the finally block cancels the warning when the
        // download ends within 30 seconds.
        timer.schedule(() ->
                wrapper.log("[Tunnel/playit] Download is taking longer than 30 seconds..."),
                30, TimeUnit.SECONDS);
        try {
            // Methods run in-process HTTP first, then wget, then curl. Each writes to the same
            // dest, and the first success returns.
            if (tryJavaDownload(url, dest)) return;
            if (tryWget(url, dest))         return;
            if (tryCurl(url, dest))         return;
            throw new Exception("All download methods failed for " + url);
        } finally {
            timer.shutdownNow();
        }
    }

    /**
     * Downloads via HttpURLConnection, following redirects manually and
     * sending the User-Agent header on every hop.
     */
    private boolean tryJavaDownload(String url, File dest) {
        HttpURLConnection conn = null;
        try {
            String currentUrl = url;
            int maxRedirects = 10;
            // With 10 the loop makes at most 10 requests, so up to 9 redirects are followed. A
            // redirect on the 10th request ends in the false below.
            while (maxRedirects-- > 0) {
                conn = (HttpURLConnection) URI.create(currentUrl).toURL().openConnection();
                // Following by hand keeps the User-Agent on every hop and allows http/https
                // switches, which built-in following does not do.
                conn.setInstanceFollowRedirects(false); // handle redirects manually
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(120_000);
                conn.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
                conn.setRequestProperty("Accept", "*/*");
                conn.connect();

                int status = conn.getResponseCode();
                // Only these four codes count as redirects. A 303 or any other non-200 status is
                // treated as failure.
                if (status == 301 || status == 302 || status == 307 || status == 308) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null; // already disconnected; don't close again in finally
                    if (location == null || location.isEmpty()) return false;
                    // handle relative redirects
                    if (!location.startsWith("http")) {
                        location = URI.create(currentUrl).resolve(location).toString();
                    }
                    currentUrl = location;
                    continue; // follow redirect
                }
                if (status != 200) {
                    conn.disconnect();
                    return false;
                }

                try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65_536);
                     FileOutputStream fos = new FileOutputStream(dest)) {
                    in.transferTo(fos);
                }
                conn.disconnect();
                // A 200 with an empty body counts as failure, so the next method is tried.
                return dest.exists() && dest.length() > 0;
            }
            return false; // too many redirects
        } catch (Exception e) {
            wrapper.log("[Tunnel/playit] Java download failed: " + Errors.describe(e));
            // Removing a partial file keeps a truncated binary from being mistaken for a finished
            // download.
            if (dest.exists()) dest.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private boolean tryWget(String url, File dest) {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    "wget", "-q", "-O", dest.getAbsolutePath(), url);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // Output is read to the end so the child cannot stall on a full pipe while waitFor
            // waits.
            p.getInputStream().transferTo(OutputStream.nullOutputStream()); // drain before waitFor
            int exit = p.waitFor();
            return exit == 0 && dest.exists() && dest.length() > 0;
        } catch (Exception e) { return false; }
    }

    private boolean tryCurl(String url, File dest) {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    "curl", "-f", "-L", "-o", dest.getAbsolutePath(), url);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getInputStream().transferTo(OutputStream.nullOutputStream()); // drain before waitFor
            int exit = p.waitFor();
            return exit == 0 && dest.exists() && dest.length() > 0;
        } catch (Exception e) { return false; }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String detectOS() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return "windows";
        if (os.contains("mac") || os.contains("darwin")) return "darwin";
        // Any OS not matched above is treated as Linux.
        return "linux";
    }

    private String detectArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        if (arch.equals("aarch64") || arch.equals("arm64")) return "arm64";
        // Anything other than aarch64 or arm64, including 32-bit x86, is treated as amd64.
        return "amd64";
    }

    private String binaryName(String os) {
        return os.equals("windows") ? "playitd.exe" : "playitd";
    }
}
