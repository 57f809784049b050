/*
 * Makes a Node.js runtime available and records the paths of the node executable and of an npm
 * entry point. ensureNodeInstalled tries four sources in order: the configured executable, the
 * path already found by this instance, an earlier install under the data directory's
 * runtime/nodejs, and finally a download. For the download, downloadNode picks the platform and
 * CPU, findNodeTarball scans the release listing for a matching archive, and the system tar
 * unpacks it. Each successful path sets both fields through findNpmRelativeTo, and callers read
 * them through the getters after a true return.
 */
package dev.spider.pterowrapper.node;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.util.Errors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class NodeDownloader {

    private final PteroWrapper wrapper;
    private final File nodeDir;
    /**
     * volatile so that getter calls from other threads see the paths set inside the synchronized
     * installer without taking its lock.
     */
    private volatile String nodeBinary;
    private volatile String npmBinary;

    public NodeDownloader(PteroWrapper wrapper) {
        this.wrapper = wrapper;
        this.nodeDir = new File(wrapper.getDataDir(), "runtime/nodejs");
    }

    // Synchronized: bots starting at once share this downloader and wait for one download.
    public synchronized boolean ensureNodeInstalled(Consumer<String> logger) {
        // A configured executable takes precedence and is checked again on every call; if it is
        // missing or not executable, a warning is logged and the normal lookup continues.
        String custom = wrapper.getConfig().getNodeExecutable();
        if (custom != null && !custom.isEmpty()) {
            File f = new File(custom);
            if (f.exists() && f.canExecute()) {
                this.nodeBinary = f.getAbsolutePath();
                this.npmBinary = findNpmRelativeTo(f);
                logger.accept("Using custom Node.js: " + nodeBinary);
                return true;
            }
            logger.accept("[WARN] Custom node executable not found: " + custom);
        }

        // Path found earlier by this instance, checked again in case the file has been removed
        // since.
        if (nodeBinary != null && new File(nodeBinary).exists()) {
            return true;
        }

        // Install left by an earlier run under runtime/nodejs; it is used without contacting the
        // network.
        File binDir = new File(nodeDir, "bin");
        if (binDir.exists()) {
            File node = new File(binDir, "node");
            if (node.exists() && node.canExecute()) {
                this.nodeBinary = node.getAbsolutePath();
                this.npmBinary = findNpmRelativeTo(node);
                return true;
            }
        }

        return downloadNode(logger);
    }

    private boolean downloadNode(Consumer<String> logger) {
        try {
            String version = wrapper.getConfig().getNodeVersion();
            String baseUrl;
            // A version such as 20 selects the latest-v20.x folder; a blank version uses the
            // newest release.
            if (version != null && !version.isEmpty()) {
                baseUrl = "https://nodejs.org/dist/latest-v" + version + ".x/";
            } else {
                baseUrl = "https://nodejs.org/dist/latest/";
            }

            String os = System.getProperty("os.name", "").toLowerCase();
            String arch = System.getProperty("os.arch", "").toLowerCase();
            String platform, cpuArch;

            if (os.contains("linux")) { platform = "linux"; }
            else if (os.contains("mac") || os.contains("darwin")) { platform = "darwin"; }
            else if (os.contains("win")) { platform = "win"; }
            else { logger.accept("[ERROR] Unsupported OS: " + os); return false; }

            // arm64 must be tested before the plain arm check, because "arm64" also contains "arm"
            // and would otherwise map to armv7l.
            if (arch.contains("aarch64") || arch.contains("arm64")) { cpuArch = "arm64"; }
            else if (arch.contains("amd64") || arch.contains("x86_64")) { cpuArch = "x64"; }
            else if (arch.contains("arm")) { cpuArch = "armv7l"; }
            else { logger.accept("[ERROR] Unsupported architecture: " + arch); return false; }

            // Find the correct filename for this platform/arch
            String tarName = findNodeTarball(baseUrl, platform, cpuArch, logger);
            if (tarName == null) return false;

            String downloadUrl = baseUrl + tarName;
            logger.accept("Downloading Node.js: " + downloadUrl);

            nodeDir.mkdirs();
            File tarFile = new File(nodeDir, tarName);

            HttpURLConnection conn = (HttpURLConnection) URI.create(downloadUrl).toURL().openConnection();
            // The read timeout limits each wait for data, not the whole download.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(tarFile)) {
                in.transferTo(out);
            }

            logger.accept("Download complete. Extracting...");

            // tar also unpacks the Windows .zip (bsdtar, shipped with Windows 10 and later)
            if (tarName.endsWith(".tar.gz") || tarName.endsWith(".tar.xz") || tarName.endsWith(".zip")) {
                // --strip-components=1 drops the archive's top-level folder so that bin/ lands
                // directly in nodeDir, which is where ensureNodeInstalled looks on later runs.
                ProcessBuilder pb = new ProcessBuilder("tar", "xf", tarFile.getAbsolutePath(),
                        "--strip-components=1", "-C", nodeDir.getAbsolutePath());
                // tar's output goes to this process's console, not to logger.
                pb.inheritIO();
                int exit = pb.start().waitFor();
                if (exit != 0) {
                    logger.accept("[ERROR] tar extraction failed with exit code " + exit);
                    return false;
                }
            }

            // The archive is removed whether or not the binary is found afterwards, and the result
            // of delete is not checked.
            tarFile.delete();

            File binDir = new File(nodeDir, "bin");
            // The Windows archive puts node.exe at its top level instead of in bin/.
            File node = platform.equals("win") ? new File(nodeDir, "node.exe") : new File(binDir, "node");
            if (node.exists()) {
                // Sets the execute bit so that the canExecute check in ensureNodeInstalled accepts
                // this binary on later runs.
                node.setExecutable(true);
                this.nodeBinary = node.getAbsolutePath();
                this.npmBinary = findNpmRelativeTo(node);
                logger.accept("Node.js installed: " + nodeBinary);
                return true;
            }

            logger.accept("[ERROR] Node binary not found after extraction.");
            return false;
        } catch (Exception e) {
            logger.accept("[ERROR] Failed to download Node.js: " + Errors.describe(e));
            return false;
        }
    }

    private String findNodeTarball(String baseUrl, String platform, String arch, Consumer<String> logger) {
        try {
            // Fetches the release folder's HTML listing and scans it as plain text.
            HttpURLConnection conn = (HttpURLConnection) URI.create(baseUrl).toURL().openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            String html;
            try (InputStream in = conn.getInputStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }

            // Parse simple platform keyword: linux-x64, darwin-arm64, win-x64
            String search = "node-v";
            String suffix = platform.equals("win") ? ".zip" : ".tar.gz";
            String pattern = platform + "-" + arch + suffix;

            // Splitting on quotes and angle brackets makes each href value and each link text its
            // own token; the first token that starts with node-v and contains, for example,
            // linux-x64.tar.gz is returned.
            for (String line : html.split("[\"<>]")) {
                if (line.startsWith(search) && line.contains(pattern)) {
                    return line.trim();
                }
            }

            // Try .tar.xz fallback
            suffix = ".tar.xz";
            pattern = platform + "-" + arch + suffix;
            for (String line : html.split("[\"<>]")) {
                if (line.startsWith(search) && line.contains(pattern)) {
                    return line.trim();
                }
            }

            logger.accept("[ERROR] Could not find Node.js download for " + platform + "-" + arch);
            return null;
        } catch (Exception e) {
            logger.accept("[ERROR] Failed to fetch Node.js downloads: " + Errors.describe(e));
            return null;
        }
    }

    private String findNpmRelativeTo(File nodeBinary) {
        // Prefers the npm-cli.js script under lib/ next to the bin directory, then an npm file
        // beside node. It returns null when neither exists, so getNpmBinary can be null even after
        // a successful install.
        File binDir = nodeBinary.getParentFile();
        // Check for npm-cli.js in ../lib/node_modules/npm/bin/
        File npmCli = new File(binDir, "../lib/node_modules/npm/bin/npm-cli.js");
        if (npmCli.exists()) return npmCli.getAbsolutePath();
        // Check for npm binary
        File npm = new File(binDir, "npm");
        if (npm.exists()) return npm.getAbsolutePath();
        return null;
    }

    /**
     * Both return null until ensureNodeInstalled has succeeded.
     */
    public String getNodeBinary() { return nodeBinary; }
    public String getNpmBinary() { return npmBinary; }
}
