/*
 * Finds or fetches an ngrok executable in this order: a remembered path, an executable
 * runtime/ngrok/ngrok under the data directory, a copy found by FileUtils.findExecutable, then a
 * download. The download saves a platform-specific zip as ngrok.zip and extracts the first entry
 * whose name contains "ngrok" to runtime/ngrok/ngrok. It then marks that file executable and
 * deletes the zip. The chosen path lives in a volatile field read by getNgrokBinary, which stays
 * null until some step succeeds.
 */
package dev.spider.pterowrapper.tunnel;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.util.Errors;
import dev.spider.pterowrapper.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Locates or downloads the ngrok binary.
 */
public class NgrokDownloader {

    private final PteroWrapper wrapper;
    private final File ngrokDir;
    private volatile String binaryPath;

    public NgrokDownloader(PteroWrapper wrapper) {
        this.wrapper = wrapper;
        this.ngrokDir = new File(wrapper.getDataDir(), "runtime/ngrok");
    }

    public boolean ensureNgrokInstalled() {
        // The remembered path is checked with exists() again, so a deleted binary starts a new
        // search.
        if (binaryPath != null && new File(binaryPath).exists()) return true;

        File binary = new File(ngrokDir, "ngrok");
        if (binary.exists() && binary.canExecute()) {
            binaryPath = binary.getAbsolutePath();
            return true;
        }

        String system = FileUtils.findExecutable("ngrok");
        if (system != null) {
            binaryPath = system;
            wrapper.log("[Tunnel] Using system ngrok: " + system);
            return true;
        }

        return download();
    }

    private boolean download() {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            String arch = System.getProperty("os.arch", "").toLowerCase();

            String platform;
            // Only linux and darwin are mapped. Any other OS returns false before touching the
            // network or the disk.
            if (os.contains("linux")) platform = "linux";
            else if (os.contains("mac") || os.contains("darwin")) platform = "darwin";
            else {
                wrapper.log("[Tunnel] Unsupported OS for ngrok: " + os);
                return false;
            }

            String cpuArch;
            // aarch64 and arm64 are tested before plain "arm", since "arm64" contains "arm". x86
            // must appear as "amd64" or "x86_64". An arch such as "i386" matches none of the tests
            // and is rejected.
            if (arch.contains("aarch64") || arch.contains("arm64")) cpuArch = "arm64";
            else if (arch.contains("amd64") || arch.contains("x86_64")) cpuArch = "amd64";
            else if (arch.contains("arm")) cpuArch = "arm";
            else {
                wrapper.log("[Tunnel] Unsupported arch for ngrok: " + arch);
                return false;
            }

            // For example, os.name "Linux" with os.arch "amd64" produces a URL ending in
            // ngrok-v3-stable-linux-amd64.zip.
            String downloadUrl = "https://bin.equinox.io/c/bNyj1mQVY4c/ngrok-v3-stable-" + platform + "-" + cpuArch + ".zip";
            wrapper.log("[Tunnel] Downloading ngrok: " + downloadUrl);

            ngrokDir.mkdirs();
            File zipFile = new File(ngrokDir, "ngrok.zip");

            HttpURLConnection conn = (HttpURLConnection) URI.create(downloadUrl).toURL().openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);

            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(zipFile)) {
                in.transferTo(out);
            }

            // The zip is opened only after the try block above has written the whole download and
            // closed the file.
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Extraction stops at the first matching entry. zis.transferTo copies only
                    // that entry's bytes, because ZipInputStream reports end of stream at the end
                    // of the current entry.
                    if (entry.getName().contains("ngrok")) {
                        File binary = new File(ngrokDir, "ngrok");
                        try (OutputStream out = new FileOutputStream(binary)) {
                            zis.transferTo(out);
                        }
                        binary.setExecutable(true);
                        binaryPath = binary.getAbsolutePath();
                        break;
                    }
                }
            }
            // The zip is deleted whether or not an entry matched. If an exception was thrown
            // earlier, this line is never reached.
            zipFile.delete();

            // A null path here means no matching entry was extracted. That is reported as failure
            // even though the download itself worked.
            if (binaryPath == null) {
                wrapper.log("[Tunnel] ngrok binary not found in zip.");
                return false;
            }
            wrapper.log("[Tunnel] ngrok installed: " + binaryPath);
            return true;
        } catch (Exception e) {
            wrapper.log("[Tunnel] Failed to download ngrok: " + Errors.describe(e));
            return false;
        }
    }

    public String getNgrokBinary() { return binaryPath; }
}
