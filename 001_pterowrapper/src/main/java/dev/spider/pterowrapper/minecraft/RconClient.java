package dev.spider.pterowrapper.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Minimal client for the server's built-in Source RCON protocol.
 */
public class RconClient implements AutoCloseable {

    /**
     * In Source RCON the auth response and exec command types share the value 2. Only the
     * direction tells them apart.
     */
    private static final int TYPE_AUTH_RESPONSE = 2;
    private static final int TYPE_EXEC_COMMAND = 2;
    private static final int TYPE_AUTH = 3;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Starting at 1 keeps request ids clear of -1, which the server uses to signal failed
     * authentication.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    private RconClient(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * timeoutMs bounds both the connect and every later blocking read.
     */
    public static RconClient connect(String host, int port, String password, int timeoutMs) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            RconClient client = new RconClient(socket);
            client.authenticate(password);
            return client;
        } catch (IOException e) {
            // The socket is closed on any failure so a half-open connection is not leaked. The
            // original error is rethrown.
            try { socket.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    private void authenticate(String password) throws IOException {
        int id = nextId.getAndIncrement();
        sendPacket(id, TYPE_AUTH, password);
        // Servers may send more than one packet; the auth response is the one
        // whose id matches ours (an id of -1 means auth failed).
        for (int i = 0; i < 5; i++) {
            // At most five packets are read. A server may send an empty response packet before the
            // auth response.
            Packet p = readPacket();
            if (p.requestId() == -1) {
                throw new IOException("RCON authentication failed (wrong password)");
            }
            if (p.requestId() == id && p.type() == TYPE_AUTH_RESPONSE) {
                return;
            }
        }
        throw new IOException("RCON authentication did not complete (no matching response)");
    }

    /**
     * Sends one command and waits for its response. Synchronized because Source RCON
     * has no multiplexing, so commands must run strictly one after another.
     */
    public synchronized String execute(String command) throws IOException {
        int id = nextId.getAndIncrement();
        sendPacket(id, TYPE_EXEC_COMMAND, command);
        Packet p = readPacket();
        if (p.requestId() != id) {
            // The protocol has no correlation beyond strict ordering; a mismatch
            // means the connection is out of sync and should not be reused.
            throw new IOException("RCON response id mismatch (connection out of sync)");
        }
        return p.body();
    }

    private void sendPacket(int requestId, int type, String body) throws IOException {
        // For example, command "list" gives 4 body bytes, payloadLen 14, and an 18-byte frame.
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        // length field = 4 (id) + 4 (type) + body + 2 (two null terminators)
        int payloadLen = 4 + 4 + bodyBytes.length + 2;
        // The extra 4 bytes hold the length field itself, which does not count itself.
        ByteBuffer buf = ByteBuffer.allocate(4 + payloadLen).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(payloadLen);
        buf.putInt(requestId);
        buf.putInt(type);
        buf.put(bodyBytes);
        buf.put((byte) 0);
        buf.put((byte) 0);
        out.write(buf.array());
        out.flush();
    }

    private record Packet(int requestId, int type, String body) {}

    private Packet readPacket() throws IOException {
        byte[] lenBytes = new byte[4];
        in.readFully(lenBytes);
        int len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // 10 is id plus type plus two terminators with an empty body. The 1 MiB cap keeps a
        // corrupt length from forcing a huge allocation.
        if (len < 10 || len > 1024 * 1024) {
            throw new IOException("RCON packet length out of range: " + len);
        }
        byte[] payload = new byte[len];
        in.readFully(payload);
        ByteBuffer buf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int requestId = buf.getInt();
        int type = buf.getInt();
        // len already counts requestId+type+body+2 terminator bytes; body is
        // everything after the 8-byte id/type header, minus its 2-byte terminator.
        int bodyLen = Math.max(0, len - 4 - 4 - 2);
        String body = new String(payload, 8, bodyLen, StandardCharsets.UTF_8);
        return new Packet(requestId, type, body);
    }

    @Override
    public void close() {
        try { socket.close(); } catch (IOException ignored) {}
    }
}
