package dev.spider.pterowrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Runs PteroWrapper as its main() does, on a data folder, with its console fed through a pipe
 * and its output captured (and still printed).
 */
public final class Harness implements AutoCloseable {

    public final File dataDir;
    public final PteroWrapper wrapper;
    private final PipedOutputStream console = new PipedOutputStream();
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private final InputStream oldIn = System.in;
    private final PrintStream oldOut = System.out;
    private final Thread main;

    private Harness(File dataDir, String configYaml) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        if (configYaml != null) Files.writeString(new File(dataDir, "config.yml").toPath(), configYaml);
        // A 64 KiB pipe buffer lets several typed lines queue up before main() reads them. A
        // writer to a full pipe blocks, and the default buffer is far smaller.
        System.setIn(new PipedInputStream(console, 65536));
        OutputStream tee = new OutputStream() {
            // Both writes lock on captured because output() reads it from the test thread while
            // the main thread prints. Every byte still goes on to the real stdout.
            @Override public void write(int b) { synchronized (captured) { captured.write(b); } oldOut.write(b); }
            @Override public void write(byte[] b, int off, int len) { synchronized (captured) { captured.write(b, off, len); } oldOut.write(b, off, len); }
        };
        System.setOut(new PrintStream(tee, true, StandardCharsets.UTF_8));
        main = new Thread(() -> PteroWrapper.main(new String[]{"--data-dir", dataDir.getPath()}), "test-main");
        // This is a daemon thread, so a main() that never returns cannot keep the test JVM alive.
        main.setDaemon(true);
        main.start();
        // The help banner marks the end of startup. Without it within 20 s, construction fails
        // rather than handing out a half-started wrapper.
        if (!waitFor(() -> output().contains("For help, type"), 20000)) throw new IllegalStateException("no start");
        // The instance is read only after the banner, so main() has already got past startup.
        wrapper = PteroWrapper.getInstance();
    }

    /** Starts PteroWrapper on {@code dataDir}, writing {@code configYaml} as config.yml first unless null. */
    public static Harness start(File dataDir, String configYaml) throws IOException {
        return new Harness(dataDir, configYaml);
    }

    /** Types a line into the console. */
    public void command(String line) throws IOException {
        console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        console.flush();
    }

    public String output() {
        synchronized (captured) { return captured.toString(StandardCharsets.UTF_8); }
    }

    /** Types a line and waits for {@code expected} to be printed after it. */
    public boolean commandAndWait(String line, String expected, long ms) throws IOException {
        // Only text printed after this point counts, so an earlier line with the same words cannot
        // satisfy the wait.
        int from = output().length();
        command(line);
        return waitFor(() -> output().substring(from).contains(expected), ms);
    }

    /** The text of logs/&lt;name&gt;.log, or "" while there is none. */
    public String log(String name) {
        try {
            return Files.readString(new File(dataDir, "logs/" + name + ".log").toPath());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * This polls every 100 ms. It checks once more after the deadline, so a condition that became
     * true during the last sleep still counts.
     */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            PteroWrapper.sleep(100);
        }
        return condition.getAsBoolean();
    }

    @Override
    public void close() throws IOException {
        // Order matters here. The wrapper shuts down first, and closing the pipe then ends the
        // console stream main() reads. The join is capped at 5 s, and the real streams come back
        // last so later tests print normally.
        wrapper.shutdown();
        console.close();
        try { main.join(5000); } catch (InterruptedException ignored) {}
        System.setIn(oldIn);
        System.setOut(oldOut);
    }

    /** A config.yml with the dashboard off, followed by {@code extra}. */
    public static String config(String extra) {
        return "dashboard:\n  enabled: false\n" + extra;
    }
}
