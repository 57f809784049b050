/*
 * Finds a usable cloudflared executable by trying, in order, a remembered path, a copy under the
 * data directory's runtime/cloudflared folder, a copy found by FileUtils.findExecutable, and
 * finally a fresh download. ensureInstalled has to succeed before getBinary returns anything,
 * because the path is only set by a successful step. The result is kept in a volatile field, so a
 * path found by one thread is visible to others and later calls skip the search.
 */
package dev.spider.pterowrapper.tunnel;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.util.Errors;
import dev.spider.pterowrapper.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Locates or downloads the {@code cloudflared} binary.
 */
public class CloudflaredDownloader {

    private final PteroWrapper wrapper;
    private final File cfDir;
    /**
     * Null until a lookup step succeeds. Volatile so that a path written by one thread is seen by
     * threads that read it through getBinary.
     */
    private volatile String binaryPath;

    public CloudflaredDownloader(PteroWrapper wrapper) {
        this.wrapper = wrapper;
        this.cfDir = new File(wrapper.getDataDir(), "runtime/cloudflared");
    }

    public boolean ensureInstalled() {
        // The cached path is checked with exists() again. If the binary was deleted since the last
        // call, the search runs again instead of returning a stale path.
        if (binaryPath != null && new File(binaryPath).exists()) return true;

        File binary = new File(cfDir, "cloudflared");
        // A local copy is only used if it is executable. A file that exists but lacks the execute
        // bit falls through to the system lookup.
        if (binary.exists() && binary.canExecute()) {
            binaryPath = binary.getAbsolutePath();
            return true;
        }

        String system = FileUtils.findExecutable("cloudflared");
        if (system != null) {
            binaryPath = system;
            wrapper.log("[Tunnel] Using system cloudflared: " + system);
            return true;
        }

        return download();
    }

    private boolean download() {
        try {
            String filename;
            String os = System.getProperty("os.name", "").toLowerCase();
            String arch = System.getProperty("os.arch", "").toLowerCase();

            if (os.contains("linux")) {
                // aarch64 and arm64 are tested before plain "arm", because "arm64" also contains
                // "arm". For example, os.arch "aarch64" on Linux selects cloudflared-linux-arm64,
                // while "amd64" or "x86_64" falls through to the amd64 build.
                if (arch.contains("aarch64") || arch.contains("arm64")) filename = "cloudflared-linux-arm64";
                else if (arch.contains("arm")) filename = "cloudflared-linux-arm";
                else filename = "cloudflared-linux-amd64";
            } else if (os.contains("mac") || os.contains("darwin")) {
                // On macOS any arch containing "arm" selects arm64 and everything else selects
                // amd64. Any other OS returns false before any file or network work is done.
                filename = arch.contains("arm") ? "cloudflared-darwin-arm64" : "cloudflared-darwin-amd64";
            } else {
                wrapper.log("[Tunnel] Unsupported OS for cloudflared download: " + os);
                return false;
            }

            String downloadUrl = "https://github.com/cloudflare/cloudflared/releases/latest/download/" + filename;
            wrapper.log("[Tunnel] Downloading cloudflared: " + downloadUrl);

            cfDir.mkdirs();
            File binary = new File(cfDir, "cloudflared");

            HttpURLConnection conn = (HttpURLConnection) URI.create(downloadUrl).toURL().openConnection();
            conn.setInstanceFollowRedirects(true);
            // The connect is bounded at 15 s and each read at 60 s. A stall past either limit
            // throws, the catch handles it, and the method returns false.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);

            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(binary)) {
                in.transferTo(out);
            }

            // Setting the execute bit lets the canExecute check in ensureInstalled accept this
            // copy on later runs.
            binary.setExecutable(true);
            binaryPath = binary.getAbsolutePath();
            wrapper.log("[Tunnel] cloudflared installed: " + binaryPath);
            return true;
        } catch (Exception e) {
            wrapper.log("[Tunnel] Failed to download cloudflared: " + Errors.describe(e));
            return false;
        }
    }

    public String getBinary() { return binaryPath; }
}
