package dev.spider.pterowrapper.log;

import dev.spider.pterowrapper.util.Errors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The log of one bot, server or tunnel: each line is timestamped and appended to
 * {@code <logsDir>/<name>.log}, echoed to the console while show-in-console is on, and the
 * most recent lines are kept in memory for the dashboard's console views.
 */
public class LogManager {

    /** Lines kept in memory: dashboard.log-history's ceiling. */
    public static final int MAX_RECENT_LINES = 500;

    private static final DateTimeFormatter FILE_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter CONSOLE_TS = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final String name;
    private final File logFile;
    private final ArrayDeque<String> recent = new ArrayDeque<>();
    private volatile boolean showInConsole = true;
    private Writer writer;
    private boolean closed;

    public LogManager(File logsDir, String name) {
        this.name = name;
        this.logFile = new File(logsDir, name + ".log");
    }

    public synchronized void log(String source, String message) {
        LocalDateTime now = LocalDateTime.now();
        String line = "[" + now.format(FILE_TS) + "] [" + source + "] " + message;
        recent.addLast(line);
        while (recent.size() > MAX_RECENT_LINES) recent.pollFirst();

        if (showInConsole) {
            System.out.println("[" + now.format(CONSOLE_TS) + "] [" + name + "] [" + source + "] " + message);
        }
        if (closed) return;
        try {
            if (writer == null) {
                logFile.getParentFile().mkdirs();
                writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);
            }
            writer.write(line);
            writer.write(System.lineSeparator());
            writer.flush();
        } catch (IOException e) {
            System.err.println("[PteroWrapper] Failed to write " + logFile.getName() + ": " + Errors.describe(e));
        }
    }

    /** The last {@code max} lines (at most {@link #MAX_RECENT_LINES}), oldest first. */
    public synchronized List<String> getRecentLines(int max) {
        List<String> all = new ArrayList<>(recent);
        return all.subList(Math.max(0, all.size() - max), all.size());
    }

    public void setShowInConsole(boolean showInConsole) {
        this.showInConsole = showInConsole;
    }

    public boolean isShowInConsole() {
        return showInConsole;
    }

    public synchronized void close() {
        closed = true;
        if (writer != null) {
            try { writer.close(); } catch (IOException ignored) {}
            writer = null;
        }
    }
}
