/*
 * Exposes a set of file operations over the Minecraft server's working directory, obtained from
 * the manager on every call, with each operation returning a small result record instead of
 * throwing. Each user path is first passed through PathSafety.resolve, and a SecurityException
 * from it becomes a failed result carrying its message. Zipping, download bundling and extraction
 * run on a shared fixed thread pool while the caller blocks on the future. New names that would
 * collide are made unique with " copy", " (n)" or similar suffixes. The manager is told the
 * configuration changed after successful uploads, URL imports, archiving and extraction.
 */
package dev.spider.pterowrapper.minecraft;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The file manager: listing, CRUD, upload, download, archive and extraction over the server's
 * working directory.
 *
 * Every path argument is a relative path from the working directory and is validated against
 * path traversal ({@link PathSafety#resolve}) before any I/O.
 */
public class FileManager {
    /** One entry in a directory listing. */
    public record Entry(String name, boolean directory, long size, long modified) {}
    /** Result of a listing or an action. */
    public record ListResult(boolean success, String message, String path, List<Entry> entries) {}
    /**
     * Outcome of a mutating action; message is the text shown to the user on success or failure.
     */
    public record ActionResult(boolean success, String message) {}
    /** Result of a download preparation: the file to stream and whether to delete it after. */
    public record DownloadResult(boolean success, String message, File file, boolean cleanupAfter) {}

    /**
     * Source of the working directory; it is re-read on every operation, so a changed directory
     * takes effect on the next call.
     */
    private final MinecraftServerManager mgr;
    public FileManager(MinecraftServerManager mgr) { this.mgr = mgr; }

    // ── listing & CRUD ──────────────────────────────────────────

    public ListResult list(String relativeDir) {
        // A rejected path becomes a failed result with the exception's message rather than
        // propagating.
        File dir;
        try { dir = PathSafety.resolve(mgr.resolveWorkDir(), relativeDir); }
        catch (SecurityException e) { return new ListResult(false, e.getMessage(), relativeDir, null); }
        if (!dir.exists()) return new ListResult(false, "Directory does not exist.", relativeDir, null);
        if (!dir.isDirectory()) return new ListResult(false, "Not a directory.", relativeDir, null);
        // listFiles returns null on an I/O error even when the directory exists, so that case is
        // reported separately.
        File[] files = dir.listFiles();
        if (files == null) return new ListResult(false, "Could not list directory.", relativeDir, null);
        List<Entry> entries = new ArrayList<>();
        // Directories report size 0 instead of File.length, whose value for a directory is not
        // meaningful; modified is milliseconds since the epoch.
        for (File f : files)
            entries.add(new Entry(f.getName(), f.isDirectory(),
                    f.isDirectory() ? 0 : f.length(), f.lastModified()));
        // Directories first, then case-insensitive name order.
        entries.sort((a, b) -> a.directory() != b.directory() ? (a.directory() ? -1 : 1)
                : a.name().compareToIgnoreCase(b.name()));
        // The message is null on success; the requested relative path is echoed back as given.
        return new ListResult(true, null, relativeDir, entries);
    }

    /**
     * Creates one named folder under relativeDir, refusing names that are blank or contain a
     * separator, and refusing anything that already exists.
     */
    public ActionResult mkdir(String relativeDir, String name) {
        if (invalidName(name)) return new ActionResult(false, "Invalid folder name.");
        File parent;
        try { parent = PathSafety.resolve(mgr.resolveWorkDir(), relativeDir); }
        catch (SecurityException e) { return new ActionResult(false, e.getMessage()); }
        File dir = new File(parent, name);
        if (dir.exists()) return new ActionResult(false, "Already exists.");
        // mkdirs also creates any missing parents of relativeDir itself.
        return dir.mkdirs() ? new ActionResult(true, "Created.")
                : new ActionResult(false, "Failed to create folder.");
    }

    /**
     * Deletes each path independently, so one bad or rejected path does not stop the others; the
     * result only reports how many failed.
     */
    public ActionResult delete(List<String> relativePaths) {
        int failed = 0;
        for (String p : relativePaths) {
            try {
                // Each path is resolved on its own, so a traversal attempt counts as one failure
                // instead of aborting the batch.
                if (!deleteRecursive(PathSafety.resolve(mgr.resolveWorkDir(), p))) failed++;
            } catch (SecurityException e) { failed++; }
        }
        return failed == 0 ? new ActionResult(true, "Deleted.")
                : new ActionResult(false, failed + " item(s) failed to delete.");
    }

    /**
     * Depth-first delete: children go before their directory, because File.delete only removes
     * empty directories. A path that is already gone counts as deleted.
     */
    private boolean deleteRecursive(File f) {
        if (!f.exists()) return true;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            // Stops at the first child that cannot be deleted, leaving the rest of that subtree in
            // place and reporting false.
            if (kids != null) for (File k : kids) if (!deleteRecursive(k)) return false;
        }
        return f.delete();
    }

    /**
     * Renames within the same parent directory only; newName cannot contain a separator, so it
     * cannot move the item elsewhere.
     */
    public ActionResult rename(String relativePath, String newName) {
        if (invalidName(newName)) return new ActionResult(false, "Invalid name.");
        File src;
        try { src = PathSafety.resolve(mgr.resolveWorkDir(), relativePath); }
        catch (SecurityException e) { return new ActionResult(false, e.getMessage()); }
        if (!src.exists()) return new ActionResult(false, "Not found.");
        File dest = new File(src.getParentFile(), newName);
        if (dest.exists()) return new ActionResult(false, "A file with that name already exists.");
        // renameTo reports failure only as false, so no cause is available for the message.
        return src.renameTo(dest) ? new ActionResult(true, "Renamed.")
                : new ActionResult(false, "Rename failed.");
    }

    /**
     * Moves each item into destDir under its own name; an existing target is counted as a failure
     * and never overwritten.
     */
    public ActionResult move(List<String> relativePaths, String destDir) {
        File dest;
        try { dest = PathSafety.resolve(mgr.resolveWorkDir(), destDir); }
        catch (SecurityException e) { return new ActionResult(false, e.getMessage()); }
        if (!dest.isDirectory()) return new ActionResult(false, "Destination is not a directory.");
        int failed = 0;
        for (String p : relativePaths) {
            try {
                File src = PathSafety.resolve(mgr.resolveWorkDir(), p);
                File target = new File(dest, src.getName());
                // The existence check runs first, so renameTo is never attempted over an existing
                // target.
                if (target.exists() || !src.renameTo(target)) failed++;
            } catch (SecurityException e) { failed++; }
        }
        return failed == 0 ? new ActionResult(true, "Moved.")
                : new ActionResult(false, failed + " item(s) failed to move.");
    }

    /**
     * Copy a file or directory into {@code destDirOrBlank} (blank = the source's own directory).
     * Deep-copies directories. A name collision (including copying in place) appends " copy",
     * " copy 2", ... before the extension rather than failing the action.
     */
    public ActionResult copy(String relativePath, String destDirOrBlank) {
        // Rejected or missing source fails before any destination is chosen.
        File src;
        try { src = PathSafety.resolve(mgr.resolveWorkDir(), relativePath); }
        catch (SecurityException e) { return new ActionResult(false, e.getMessage()); }
        if (!src.exists()) return new ActionResult(false, "Not found.");

        File destDir;
        try {
            // A null or blank destination means the source's own parent directory, so a copy lands
            // next to the original.
            destDir = (destDirOrBlank == null || destDirOrBlank.isBlank())
                    ? src.getParentFile()
                    : PathSafety.resolve(mgr.resolveWorkDir(), destDirOrBlank);
        } catch (SecurityException e) { return new ActionResult(false, e.getMessage()); }
        // Path.startsWith compares whole name elements, so copying "world" into "world/region" is
        // refused, while "world2" is not treated as inside "world".
        if (src.isDirectory() && destDir.toPath().normalize().startsWith(src.toPath().normalize()))
            return new ActionResult(false, "Cannot copy a folder into itself.");

        String baseName = src.getName();
        File dest = new File(destDir, baseName);
        // dest.equals(src) catches copying in place, where the plain name is the source itself.
        if (dest.equals(src) || dest.exists()) {
            String stem = baseName;
            String ext = "";
            int dot = baseName.lastIndexOf('.');
            // Only files are split at the last dot, and a leading dot does not count, so ".env"
            // keeps its whole name as the stem.
            if (!src.isDirectory() && dot > 0) {
                stem = baseName.substring(0, dot);
                ext = baseName.substring(dot);
            }
            int n = 1;
            // For "a.txt" the candidates are "a copy.txt", then "a copy 2.txt", "a copy 3.txt" and
            // so on until a free name is found; a folder "world" gets "world copy", "world copy
            // 2".
            do {
                dest = new File(destDir,
                        (n == 1 ? stem + " copy" : stem + " copy " + n) + ext);
                n++;
            } while (dest.exists());
        }

        try {
            // The chosen top-level destination does not exist at this point, which copyRecursive
            // relies on because it copies without replacing.
            copyRecursive(src.toPath(), dest.toPath());
        } catch (IOException e) {
            return new ActionResult(false, "Copy failed: " + e.getMessage());
        }
        return new ActionResult(true, "Copied.");
    }

    /**
     * Shared pool for zip creation and extraction, with one thread per available processor (at
     * least one). Threads are daemons so they do not keep the JVM running. Callers block on get(),
     * so the pool mainly caps how many archive jobs run at once across concurrent requests.
     */
    private static final ExecutorService HEAVY_IO_POOL =
            Executors.newFixedThreadPool(
                    Math.max(1, Runtime.getRuntime().availableProcessors()),
                    r -> {
                        Thread t = new Thread(r, "PteroWrapper-FileManager-HeavyIO");
                        t.setDaemon(true);
                        return t;
                    });

    /**
     * Directories are recreated and then walked child by child; files are copied with
     * COPY_ATTRIBUTES so timestamps carry over. The Files.list stream is closed by
     * try-with-resources so directory handles are released even if a child copy throws.
     */
    private void copyRecursive(Path src, Path dest) throws IOException {
        if (Files.isDirectory(src)) {
            Files.createDirectories(dest);
            try (Stream<Path> stream = Files.list(src)) {
                for (Path child : (Iterable<Path>) stream::iterator) {
                    copyRecursive(child, dest.resolve(child.getFileName()));
                }
            }
        } else {
            // Without REPLACE_EXISTING, Files.copy throws if the target already exists, which
            // surfaces as "Copy failed".
            Files.copy(src, dest,
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * A name is valid only if it is non-null, not blank and holds no forward or back slash, so it
     * is a single path element.
     */
    private boolean invalidName(String name) {
        return name == null || name.isBlank() || name.contains("/") || name.contains("\\");
    }

    // ── upload ──────────────────────────────────────────────────
    //
    // Direct uploads and URL imports both stream bytes to a file on disk; no upload is ever
    // held in memory whole.

    /**
     * Write the contents of {@code data} to {@code relativePath} (a full relative file path, not
     * just the containing directory). Always creates the parent directory first if missing.
     * Overwrites any existing file at that path.
     */
    public ActionResult uploadStream(String relativePath, InputStream data) {
        // relativePath names the file itself, so the resolved path is the file to write.
        File f;
        try { f = PathSafety.resolve(mgr.resolveWorkDir(), relativePath); }
        catch (SecurityException e) { return new ActionResult(false, e.getMessage()); }
        File parent = f.getParentFile();
        // The mkdirs result is ignored; if the parent still cannot exist, opening the output
        // stream fails and is reported as an upload failure.
        if (parent != null) parent.mkdirs();

        // FileOutputStream truncates an existing file, which is what makes this an overwrite.
        try (OutputStream out = new FileOutputStream(f)) {
            // Only the output stream is closed here; the input stream is left open for the caller.
            data.transferTo(out);
        } catch (IOException e) {
            return new ActionResult(false, "Upload failed: " + e.getMessage());
        }
        mgr.markConfigChanged();
        return new ActionResult(true, "Uploaded.");
    }

    /**
     * Download {@code url} into {@code relativeDir} under the URL's last path segment ("download"
     * if there is none), streaming through a fixed buffer rather than buffering the whole download.
     * Only http/https URLs are accepted. A filename collision is disambiguated with an
     * incrementing suffix rather than overwriting.
     */
    public ActionResult uploadFromUrl(String relativeDir, String url) {
        // The destination directory must already exist; unlike uploadStream nothing is created
        // here.
        File dir;
        try { dir = PathSafety.resolve(mgr.resolveWorkDir(), relativeDir); }
        catch (SecurityException e) { return new ActionResult(false, e.getMessage()); }
        if (!dir.isDirectory()) return new ActionResult(false, "Destination is not a directory.");

        URI uri;
        try {
            // URI.create throws on malformed input, and a null url throws too; both land in the
            // catch as "Invalid URL.". The scheme check returns its own message directly.
            uri = URI.create(url);
            if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
                return new ActionResult(false, "Only http/https URLs are supported.");
        } catch (Exception e) { return new ActionResult(false, "Invalid URL."); }

        String path = uri.getPath();
        String fileName = (path == null || path.isBlank() || path.equals("/"))
                ? "" : path.substring(path.lastIndexOf('/') + 1);
        if (fileName.isBlank()) fileName = "download";

        // A fresh client per import with a 10-second connect timeout; Redirect.NORMAL follows
        // redirects except from https to http.
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        try {
            HttpRequest req = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofMinutes(10))
                    .GET().build();
            // The body is requested as a stream, so nothing is read until the copy loop below.
            HttpResponse<InputStream> resp =
                    http.send(req, HttpResponse.BodyHandlers.ofInputStream());
            // Any status other than 200 is a failure; the unread body is closed so the connection
            // is released.
            if (resp.statusCode() != 200) {
                resp.body().close();
                return new ActionResult(false, "HTTP " + resp.statusCode() + " fetching URL.");
            }

            // The file name is picked only after a successful response, so failed requests leave
            // no placeholder file.
            File dest = uniqueName(dir, fileName);
            try (InputStream in = resp.body();
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[65536];
                long copied = 0;
                int r;
                // The running total is checked before each write, so at most 500 MB (524,288,000
                // bytes) ever reaches disk.
                while ((r = in.read(buf)) != -1) {
                    copied += r;
                    if (copied > MAX_URL_DOWNLOAD_SIZE) {
                        // The stream is closed before deleting because an open file cannot be
                        // deleted on some platforms; the second close from try-with-resources has
                        // no further effect.
                        out.close();
                        dest.delete();
                        return new ActionResult(false, "File exceeds the 500MB limit.");
                    }
                    out.write(buf, 0, r);
                }
            }
            mgr.markConfigChanged();
            return new ActionResult(true, "Downloaded to " + dest.getName() + ".");
        } catch (Exception e) {
            return new ActionResult(false, "Failed to fetch URL: " + e.getMessage());
        }
    }
    /** Upper bound for a URL import (500 MB). */
    private static final long MAX_URL_DOWNLOAD_SIZE = 500L * 1024 * 1024;

    // ── download ────────────────────────────────────────────────

    /**
     * Prepare a selection for download: a single file is returned directly; anything else (a
     * folder, or multiple items) is archived to a temp ZIP the caller must delete after streaming
     * (signalled by {@link DownloadResult#cleanupAfter()}).
     */
    public DownloadResult prepareDownload(List<String> relativePaths) {
        // An empty selection fails early; an empty list would otherwise produce an empty zip.
        if (relativePaths.isEmpty())
            return new DownloadResult(false, "Nothing selected.", null, false);
        if (relativePaths.size() == 1) {
            File f;
            try { f = PathSafety.resolve(mgr.resolveWorkDir(), relativePaths.get(0)); }
            catch (SecurityException e) {
                return new DownloadResult(false, e.getMessage(), null, false);
            }
            if (!f.exists()) return new DownloadResult(false, "Not found.", null, false);
            // Only a single existing regular file is streamed as-is; a single folder falls through
            // to the zip path.
            if (f.isFile()) return new DownloadResult(true, null, f, false);
        }
        // Multiple items or a folder → zip to temp so the panel streams one file. The archive
        // is built on the heavy-IO pool.
        try {
            // The archive is written on the pool thread while this thread waits on get().
            return HEAVY_IO_POOL.submit(() -> {
                File tmp = File.createTempFile("pw-download-", ".zip");
                try (ZipOutputStream zos =
                             new ZipOutputStream(new FileOutputStream(tmp))) {
                    for (String p : relativePaths) {
                        File f = PathSafety.resolve(mgr.resolveWorkDir(), p);
                        // Entries are named by the item's own name, so a selection of "plugins"
                        // and "world" gives top-level folders "plugins/" and "world/" in the zip;
                        // missing items are skipped silently.
                        if (f.exists()) zipInto(zos, f, f.getName());
                    }
                } catch (Exception e) {
                    // The partial temp zip is removed before the exception propagates to the outer
                    // catch.
                    tmp.delete();
                    throw e;
                }
                return new DownloadResult(true, null, tmp, true);
            }).get();
        } catch (Exception e) {
            // Exceptions from the pool arrive wrapped in ExecutionException, whose message is used
            // here.
            return new DownloadResult(false, "Failed to prepare download: " + e.getMessage(), null, false);
        }
    }

    // ── archive / extract ───────────────────────────────────────

    /** Zip the selected items into {@code archiveName} in the first item's directory. */
    public ActionResult archive(List<String> relativePaths, String archiveName) {
        // An empty selection is refused before get(0) is reached.
        if (relativePaths.isEmpty()) return new ActionResult(false, "Nothing selected.");
        if (archiveName == null || archiveName.isBlank()) archiveName = "archive.zip";
        // The suffix test ignores case, so "Backup.ZIP" is kept and "backup" becomes "backup.zip".
        if (!archiveName.toLowerCase(Locale.ROOT).endsWith(".zip"))
            archiveName += ".zip";
        // Validated after ".zip" is appended, so a name containing a slash is still refused.
        if (invalidName(archiveName)) return new ActionResult(false, "Invalid archive name.");

        File workDir = mgr.resolveWorkDir();
        File firstParent;
        // Only the first item decides where the archive goes; the other items may come from
        // elsewhere.
        try { firstParent = PathSafety.resolve(workDir, relativePaths.get(0)).getParentFile(); }
        catch (SecurityException e) { return new ActionResult(false, e.getMessage()); }
        // An existing "archive.zip" leads to "archive (2).zip"; the name is fixed before
        // compression starts.
        File dest = uniqueName(firstParent, archiveName);

        // Compression runs on the heavy-IO pool.
        try {
            HEAVY_IO_POOL.submit(() -> {
                try (ZipOutputStream zos =
                             new ZipOutputStream(new FileOutputStream(dest))) {
                    for (String p : relativePaths) {
                        File f = PathSafety.resolve(workDir, p);
                        if (f.exists()) zipInto(zos, f, f.getName());
                    }
                }
                return null;
            }).get();
        } catch (Exception e) {
            // Any failure, including a SecurityException thrown inside the task, removes the
            // partial archive; the task's own exception is unwrapped from the ExecutionException
            // for the message.
            dest.delete();
            String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            return new ActionResult(false, "Archive failed: " + msg);
        }
        mgr.markConfigChanged();
        return new ActionResult(true, "Archived to " + dest.getName() + ".");
    }

    /**
     * Writes f under entryName, using "/" as the separator in every entry name. Folder "world"
     * holding "level.dat" becomes the entry "world/level.dat". Non-empty folders get no entry of
     * their own since their files imply them; empty ones get a "name/" entry so they survive
     * extraction.
     */
    private void zipInto(ZipOutputStream zos, File f, String entryName)
            throws IOException {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            // A null listing, from an I/O error, is treated like an empty folder and stored as a
            // directory entry.
            if (kids == null || kids.length == 0) {
                zos.putNextEntry(new ZipEntry(entryName + "/"));
                zos.closeEntry();
            } else {
                for (File k : kids) zipInto(zos, k, entryName + "/" + k.getName());
            }
        } else {
            zos.putNextEntry(new ZipEntry(entryName));
            // Each file is copied straight into the current entry and closed before the next entry
            // is opened.
            try (InputStream in = new FileInputStream(f)) { in.transferTo(zos); }
            zos.closeEntry();
        }
    }

    /**
     * Extract a zip into a sibling folder named after the archive (collisions get a " (2)"
     * suffix). Entry paths are validated against traversal; a failure removes the partial output.
     */
    public ActionResult unarchive(String relativePath) {
        File zipFile;
        try { zipFile = PathSafety.resolve(mgr.resolveWorkDir(), relativePath); }
        catch (SecurityException e) { return new ActionResult(false, e.getMessage()); }
        // isFile is false both for a missing path and for a directory.
        if (!zipFile.isFile()) return new ActionResult(false, "Not a file.");

        // "Backup.ZIP" becomes "Backup"; a name without the suffix is used unchanged.
        String baseName = zipFile.getName().replaceAll("(?i)\\.zip$", "");
        // A free folder name is chosen next to the archive, e.g. "Backup (2)" when "Backup"
        // exists, and created before extraction so every entry can be resolved against it.
        File destDir = uniqueDir(zipFile.getParentFile(), baseName);
        destDir.mkdirs();
        // Decompression runs on the heavy-IO pool.
        ActionResult result;
        try {
            result = HEAVY_IO_POOL.submit(() -> {
            try (ZipInputStream zis =
                         new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File target;
                    // Every entry name is resolved against the new folder; a rejected entry aborts
                    // the whole extraction.
                    try { target = PathSafety.resolve(destDir, entry.getName()); }
                    catch (SecurityException e) {
                        deleteRecursive(destDir);   // no partial output left behind
                        return new ActionResult(false,
                                "Archive contains an unsafe path (" + entry.getName() + ") — extraction aborted.");
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        File parent = target.getParentFile();
                        // Parents are created for file entries because zips need not contain
                        // explicit directory entries.
                        if (parent != null) parent.mkdirs();
                        try (OutputStream out = new FileOutputStream(target)) {
                            // transferTo reads only up to the end of the current entry, so each
                            // file receives just its own bytes.
                            zis.transferTo(out);
                        }
                    }
                    zis.closeEntry();
                }
            } catch (Exception e) {
                // Errors inside the task are turned into a failed result here, after the partial
                // output is removed.
                deleteRecursive(destDir);
                return new ActionResult(false, "Extraction failed: " + e.getMessage());
            }
            return new ActionResult(true, "Extracted to " + destDir.getName() + "/.");
            }).get();
        } catch (Exception e) {
            // Reached when the task itself cannot be run or awaited, such as on interruption; the
            // output folder is removed here too.
            deleteRecursive(destDir);
            return new ActionResult(false, "Extraction failed: " + e.getMessage());
        }
        // The manager is notified only when every entry was extracted.
        if (result.success()) mgr.markConfigChanged();
        return result;
    }

    // ── name helpers ────────────────────────────────────────────

    /** {@code name}, or {@code name (2)}, {@code name (3)}, ... if it already exists in {@code dir}. */
    private File uniqueName(File dir, String fileName) {
        // The plain name is returned when it is free; otherwise a counter starting at 2 goes
        // before the extension.
        File dest = new File(dir, fileName);
        if (!dest.exists()) return dest;
        String stem = fileName, ext = "";
        int dot = fileName.lastIndexOf('.');
        // Split at the last dot unless it is the first character: "server.properties" tries
        // "server (2).properties", while ".env" tries ".env (2)".
        if (dot > 0) { stem = fileName.substring(0, dot); ext = fileName.substring(dot); }
        for (int n = 2; ; n++) {
            File candidate = new File(dir, stem + " (" + n + ")" + ext);
            if (!candidate.exists()) return candidate;
        }
    }

    /**
     * Same numbering as uniqueName but never splits an extension, as the name is a folder:
     * "Backup", then "Backup (2)", "Backup (3)".
     */
    private File uniqueDir(File parent, String name) {
        File dest = new File(parent, name);
        for (int n = 2; dest.exists(); n++) dest = new File(parent, name + " (" + n + ")");
        return dest;
    }
}
