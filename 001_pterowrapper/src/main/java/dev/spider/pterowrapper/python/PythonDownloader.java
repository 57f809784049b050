/*
 * Finds a Python interpreter for the bot manager and remembers its path. ensurePythonAvailable
 * tries the configured executable first, then a previously found binary whose file still exists,
 * then "python3" and "python" on the system. getPythonBinary returns the remembered path, which
 * stays null until one call succeeds. Results are reported through the caller's logger.
 */
package dev.spider.pterowrapper.python;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.util.FileUtils;

import java.io.File;
import java.util.function.Consumer;

public class PythonDownloader {

    private final PteroWrapper wrapper;
    private volatile String pythonBinary;

    public PythonDownloader(PteroWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public boolean ensurePythonAvailable(Consumer<String> logger) {
        String custom = wrapper.getConfig().getPythonExecutable();
        // A configured path that is missing or not executable only logs a warning, and the lookup
        // falls through to the remembered and system binaries.
        if (custom != null && !custom.isEmpty()) {
            File f = new File(custom);
            if (f.exists() && f.canExecute()) {
                pythonBinary = f.getAbsolutePath();
                logger.accept("Using custom Python: " + pythonBinary);
                return true;
            }
            logger.accept("[WARN] Custom python executable not found: " + custom);
        }

        if (pythonBinary != null && new File(pythonBinary).exists()) {
            return true;
        }

        String[] candidates = {"python3", "python"};
        for (String name : candidates) {
            String path = FileUtils.findExecutable(name);
            if (path != null) {
                pythonBinary = path;
                logger.accept("Found system Python: " + pythonBinary);
                return true;
            }
        }

        logger.accept("[ERROR] Python not found. Install Python 3 or set 'python.python-executable' in config.");
        return false;
    }

    public String getPythonBinary() {
        return pythonBinary;
    }
}
