/*
 * Drives the dashboard's HTTP JSON API from tests as one client on 127.0.0.1. Every request built
 * by the get and post overloads goes through send, which attaches the current session cookie,
 * stores any new Set-Cookie value and parses a non-blank body into a Reply. raw also sends the
 * cookie but returns bytes and never updates the cookie. A test usually calls login first so that
 * later calls carry the session. The static helpers compute a TOTP code from a base32 secret and
 * pick a free local port.
 */
package dev.spider.pterowrapper.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A browser-like client of the dashboard's JSON API: it keeps the session cookie. */
public final class Api {

    /**
     * Status plus parsed body. json is null when the body was blank, so field, array and get then
     * throw a NullPointerException instead of returning a value.
     */
    public record Reply(int status, JsonElement json) {
        public String field(String name) {
            return json.getAsJsonObject().get(name).getAsString();
        }

        public boolean success() {
            // The status is checked first, so a non-200 reply is false without its body being read
            // at all.
            return status == 200 && json.getAsJsonObject().get("success").getAsBoolean();
        }

        public com.google.gson.JsonArray array() {
            return json.getAsJsonArray();
        }

        public JsonElement get(String name) {
            return json.getAsJsonObject().get(name);
        }
    }

    private final HttpClient http = HttpClient.newHttpClient();
    private final String base;
    /**
     * Holds only the name=value part of the latest Set-Cookie header. It is null until the server
     * sets one, and from then on it is sent on every request, raw ones included.
     */
    private String cookie;

    public Api(int port) {
        this.base = "http://127.0.0.1:" + port;
    }

    public Reply get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    public Reply post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** A GET with query parameters. */
    public Reply get(String path, String... keyValues) throws Exception {
        StringBuilder q = new StringBuilder(path);
        // Arguments are read as pairs: the first pair gets '?' and later ones '&'. Only values are
        // URL-encoded; keys go in as given. An odd count throws ArrayIndexOutOfBoundsException.
        // For example, get("/api/bots", "type", "node") requests /api/bots?type=node.
        for (int i = 0; i < keyValues.length; i += 2) {
            q.append(i == 0 ? '?' : '&').append(keyValues[i]).append('=')
             .append(java.net.URLEncoder.encode(keyValues[i + 1], java.nio.charset.StandardCharsets.UTF_8));
        }
        return get(q.toString());
    }

    /** A POST of a JSON object built from key, value pairs (values: strings, booleans, lists, maps). */
    public Reply post(String path, Object... keyValues) throws Exception {
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        // The LinkedHashMap keeps the pairs in argument order in the JSON. A repeated key keeps
        // its first position but takes the last value.
        for (int i = 0; i < keyValues.length; i += 2) body.put((String) keyValues[i], keyValues[i + 1]);
        return post(path, new com.google.gson.Gson().toJson(body));
    }

    /** Logs in with the password of {@link DashboardServerTest#config}. */
    public Api login() throws Exception {
        // Throws unless the status is 200, so a chained new Api(port).login() either yields a
        // session or stops the test.
        if (login("s3cret", "").status() != 200) throw new IllegalStateException("login failed");
        return this;
    }

    public Reply login(String password, String code) throws Exception {
        // Returns the Reply rather than throwing, so tests can inspect refused logins. A
        // successful login sets the cookie through send.
        return post("/api/login", "{\"password\":\"" + password + "\",\"code\":\"" + code + "\"}");
    }

    public HttpResponse<byte[]> raw(HttpRequest.Builder req) throws Exception {
        // Unlike send, this reads no Set-Cookie header and keeps the body as bytes, for uploads
        // and downloads that are not JSON.
        if (cookie != null) req.header("Cookie", cookie);
        return http.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public String base() {
        return base;
    }

    private Reply send(HttpRequest.Builder req) throws Exception {
        if (cookie != null) req.header("Cookie", cookie);
        HttpResponse<String> resp = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
        // Only the first Set-Cookie header is read, and its attributes after ';' are dropped:
        // 'sid=abc; Path=/' is stored as 'sid=abc'.
        resp.headers().firstValue("Set-Cookie").ifPresent(c -> cookie = c.split(";")[0]);
        JsonElement json = resp.body().isBlank() ? null : JsonParser.parseString(resp.body());
        return new Reply(resp.statusCode(), json);
    }

    /** The RFC 6238 code of a base32 secret for the current 30-second step. */
    public static String totp(String base32) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        // Each character contributes 5 bits, so a key of length bytes always has room. For
        // example, 16 characters give 80 bits, which is 10 bytes.
        ByteBuffer key = ByteBuffer.allocate(base32.length());
        long buffer = 0;
        int bits = 0;
        for (char c : base32.toUpperCase(Locale.ROOT).toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            // Once 8 or more bits are pending, the top 8 are written as one byte. Fewer than 8
            // leftover bits at the end are dropped.
            if (bits >= 8) { key.put((byte) (buffer >> (bits - 8))); bits -= 8; }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        // Only the bytes written so far, up to the buffer's position, form the key.
        mac.init(new SecretKeySpec(java.util.Arrays.copyOf(key.array(), key.position()), "HmacSHA1"));
        // The counter is the number of whole 30-second steps since the epoch, written as 8
        // big-endian bytes (ByteBuffer's default order).
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low 4 bits of the last byte of the 20-byte SHA-1 digest pick an offset from 0 to 15.
        // The four bytes starting there form a 31-bit number, because the top bit is masked off.
        int o = h[19] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // %06d keeps leading zeros, so 42 becomes 000042.
        return String.format("%06d", bin % 1_000_000);
    }

    public static int freePort() throws Exception {
        // Binding port 0 lets the operating system choose a free port. The socket closes on
        // return, so the port is only likely to still be free when the dashboard binds it.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { return s.getLocalPort(); }
    }
}
