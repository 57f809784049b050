/*
 * Reads server.properties, filling in and writing back missing keys, and writes bukkit.yml when it
 * is absent, loads the three list files, prints the start and Done lines, then passes each
 * non-blank console line to run until input ends. run is also called from RCON connection threads
 * and is synchronized because both paths change the shared lists. put and remove rewrite the whole
 * JSON file through save on each change, and load reads names and reasons back with a regex.
 */
package stub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Minecraft server jar (no Mojang or Paper server here). Started the way
 * MinecraftServerManager starts a server jar:
 * {@code java <jvm args> -jar minecraft-server.jar nogui [--port N]} in the server's folder.
 * It writes a default server.properties (and a bukkit.yml) when there is none, prints a start line and the
 * {@code Done (…)! For help, type "help"} line, and answers the commands PteroWrapper sends
 * (stop, list, kick, ban, pardon, op, deop, whitelist add|remove) from standard input and, when
 * server.properties enables it, over Source RCON on 127.0.0.1:rcon.port. The whitelist, operators
 * and bans are kept in whitelist.json, ops.json and banned-players.json. Nobody can join: no game
 * is served and no player is ever online.
 */
public final class MinecraftServerStub {

    private static final Map<String, Map<String, String>> lists = new LinkedHashMap<>();
    private static int maxPlayers = 20;

    /**
     * Unlike the real server, no eula.txt is written or checked before starting.
     */
    public static void main(String[] args) throws Exception {
        long started = System.nanoTime();
        // Like a real server, fill in the keys that server.properties lacks (writing it when there is none).
        File props = new File("server.properties");
        Properties p = new Properties();
        p.putAll(Map.of("motd", "A Minecraft Server", "max-players", "20", "server-port", "25565",
                "online-mode", "true", "white-list", "false", "difficulty", "easy",
                "enable-rcon", "false", "rcon.port", "25575", "rcon.password", ""));
        Properties existing = new Properties();
        if (props.exists()) {
            try (InputStream in = new FileInputStream(props)) { existing.load(in); }
        }
        p.putAll(existing);
        if (!existing.keySet().containsAll(p.keySet())) {
            try (OutputStream out = new FileOutputStream(props)) { p.store(out, "Minecraft server properties"); }
        }
        File bukkit = new File("bukkit.yml");
        if (!bukkit.exists()) {
            Files.writeString(bukkit.toPath(), "settings:\n  allow-end: true\n  warn-on-overload: true\n"
                    + "spawn-limits:\n  monsters: 70\n  animals: 10\nticks-per:\n  animal-spawns: 400\n");
        }
        maxPlayers = Integer.parseInt(p.getProperty("max-players", "20").trim());
        String port = p.getProperty("server-port", "25565");
        for (int i = 0; i < args.length - 1; i++) if (args[i].equals("--port")) port = args[i + 1];
        for (String file : new String[]{"whitelist.json", "ops.json", "banned-players.json"}) lists.put(file, load(file));

        log("Starting minecraft server version 1.21.4 (PteroWrapper stand-in)");
        log("Starting Minecraft server on *:" + port);
        if ("true".equals(p.getProperty("enable-rcon"))) {
            int rconPort = Integer.parseInt(p.getProperty("rcon.port", "25575").trim());
            // With an empty rcon.password the listener still starts here and every login is
            // refused, whereas vanilla does not start RCON at all without a password.
            startRcon(rconPort, p.getProperty("rcon.password", ""));
            log("RCON running on 127.0.0.1:" + rconPort);
        }
        log(String.format("Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - started) / 1e9));

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (!line.isBlank()) log(run(line.trim()));
        }
        log("Console closed, stopping the server");
        System.exit(0);
    }

    private static void log(String msg) {
        System.out.println("[" + java.time.LocalTime.now().withNano(0) + " INFO]: " + msg);
    }

    /** Runs one command and returns the server's reply. */
    static synchronized String run(String command) {
        String[] w = command.startsWith("/") ? command.substring(1).split("\\s+") : command.split("\\s+");
        String name = w.length > 1 ? w[1] : null;
        switch (w[0].toLowerCase()) {
            case "stop" -> {
                log("Stopping the server");
                new Thread(() -> { sleep(200); System.exit(0); }).start();
                return "Stopping server";
            }
            case "list" -> { return "There are 0 of a max of " + maxPlayers + " players online: "; }
            case "kick" -> { return name == null ? usage() : "No player was found"; }
            case "ban" -> {
                if (name == null) return usage();
                String reason = w.length > 2 ? command.substring(command.indexOf(w[2])) : "Banned by an operator.";
                return put("banned-players.json", name, reason) ? "Banned " + name + ": " + reason : "Nothing changed. The player is already banned";
            }
            case "pardon" -> { return name == null ? usage() : remove("banned-players.json", name) ? "Unbanned " + name : "Nothing changed. The player isn't banned"; }
            case "op" -> { return name == null ? usage() : put("ops.json", name, null) ? "Made " + name + " a server operator" : "Nothing changed. The player already is an operator"; }
            case "deop" -> { return name == null ? usage() : remove("ops.json", name) ? "Made " + name + " no longer a server operator" : "Nothing changed. The player is not an operator"; }
            // Only add and remove are handled; on, off, list and reload, which vanilla supports,
            // get the unknown-command reply.
            case "whitelist" -> {
                String who = w.length > 2 ? w[2] : null;
                if (who == null) return usage();
                if (name.equals("add")) return put("whitelist.json", who, null) ? "Added " + who + " to the whitelist" : "Player is already whitelisted";
                if (name.equals("remove")) return remove("whitelist.json", who) ? "Removed " + who + " from the whitelist" : "Player is not whitelisted";
                return usage();
            }
            default -> { return "Unknown or incomplete command, see below for error"; }
        }
    }

    private static String usage() {
        return "Unknown or incomplete command, see below for error";
    }

    // ── the JSON list files (name -> ban reason or null) ──────────────────────

    private static boolean put(String file, String name, String reason) {
        Map<String, String> list = lists.get(file);
        for (String n : list.keySet()) if (n.equalsIgnoreCase(name)) return false;
        list.put(name, reason);
        save(file);
        return true;
    }

    private static boolean remove(String file, String name) {
        boolean removed = lists.get(file).keySet().removeIf(n -> n.equalsIgnoreCase(name));
        if (removed) save(file);
        return removed;
    }

    private static Map<String, String> load(String file) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        File f = new File(file);
        if (!f.exists()) return out;
        Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"(?:[^}]*\"reason\"\\s*:\\s*\"([^\"]*)\")?")
                .matcher(Files.readString(f.toPath()));
        while (m.find()) out.put(m.group(1), m.group(2));
        return out;
    }

    private static void save(String file) {
        StringBuilder sb = new StringBuilder("[");
        String sep = "\n";
        for (Map.Entry<String, String> e : lists.get(file).entrySet()) {
            // The offline-mode UUID is used for every name, even when online-mode is true, where
            // the real server looks the profile up.
            String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + e.getKey()).getBytes(StandardCharsets.UTF_8)).toString();
            sb.append(sep).append("  {\"uuid\": \"").append(uuid).append("\", \"name\": \"").append(e.getKey()).append('"');
            if (file.equals("ops.json")) sb.append(", \"level\": 4, \"bypassesPlayerLimit\": false");
            if (file.equals("banned-players.json")) {
                // Each save stamps every ban with the current time in ISO form, while vanilla
                // keeps each entry's own creation time.
                sb.append(", \"created\": \"").append(java.time.OffsetDateTime.now().withNano(0))
                  .append("\", \"source\": \"Server\", \"expires\": \"forever\", \"reason\": \"")
                  .append(e.getValue().replace("\"", "'")).append('"');
            }
            sb.append('}');
            sep = ",\n";
        }
        sb.append("\n]\n");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log("Failed to save " + file + ": " + e.getMessage());
        }
    }

    // ── Source RCON: auth (type 3) answered with type 2, then one answer (type 0) per command ──

    private static void startRcon(int port, String password) throws IOException {
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serveRcon(s, password));
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "RCON Listener");
        t.setDaemon(true);
        t.start();
    }

    private static void serveRcon(Socket s, String password) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean authed = false;
            while (true) {
                byte[] lenBytes = new byte[4];
                in.readFully(lenBytes);
                int len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                byte[] payload = new byte[len];
                in.readFully(payload);
                ByteBuffer buf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                int id = buf.getInt();
                int type = buf.getInt();
                String body = new String(payload, 8, Math.max(0, len - 10), StandardCharsets.UTF_8);
                if (type == 3) {
                    authed = !password.isEmpty() && password.equals(body);
                    send(out, authed ? id : -1, 2, "");
                    log("RCON client from " + s.getInetAddress().getHostAddress() + (authed ? " logged in" : " refused"));
                } else if (type == 2 && authed) {
                    send(out, id, 0, run(body));
                } else {
                    send(out, -1, 2, "");
                }
            }
        } catch (IOException ignored) {
            // client closed the connection
        }
    }

    private static void send(OutputStream out, int id, int type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(14 + b.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(10 + b.length).putInt(id).putInt(type).put(b).put((byte) 0).put((byte) 0);
        out.write(buf.array());
        out.flush();
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
