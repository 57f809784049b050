package dev.spider.pterowrapper.util;

import java.io.File;

/**
 * Lookups of executables on the PATH.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Absolute path of an executable called {@code name} on PATH, or null when there is none. */
    public static String findExecutable(String name) {
        String path = System.getenv("PATH");
        if (path == null || path.isBlank()) {
            return null;
        }
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        for (String dir : path.split(File.pathSeparator)) {
            if (dir.isBlank()) continue;
            File candidate = new File(dir, name);
            if (candidate.isFile() && candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
            if (windows) {
                File exe = new File(dir, name + ".exe");
                if (exe.isFile()) return exe.getAbsolutePath();
            }
        }
        return null;
    }

    /** Path of setsid, which starts a bot in its own process group so a stop ends the whole group. */
    public static String findSetsid() {
        return findExecutable("setsid");
    }
}
