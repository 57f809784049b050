/*
 * Starts the wrapper through Harness with a password-protected dashboard on a port from
 * Api.freePort and one cloudflared tunnel, then drives the HTTP API through Api, which keeps its
 * session between calls. The first test checks that /api/overview answers 401 until a correct
 * login, lists the configured node bot and tunnel once logged in, and locks again after logout.
 * The second turns 2FA on in the config and checks that login needs the current code until a
 * console command turns it off.
 */
package dev.spider.pterowrapper.web;

import dev.spider.pterowrapper.Harness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DashboardServerTest {

    @TempDir
    File dir;

    /**
     * Shared with DashboardSettingsTest: formatted fills the single %d with port before extra is
     * appended, so extra is never formatted, and because the text block ends in a newline, extra
     * begins a new top-level key.
     */
    static String config(int port, String extra) {
        return """
                dashboard: {enabled: true, port: %d, bind-address: 127.0.0.1, password: s3cret}
                tunnels:
                  entries:
                    - {name: web, port: 8080, provider: cloudflared}
                """.formatted(port) + extra;
    }

    @Test
    void loginGuardsTheApiAndShowsTheOverview() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, config(port, "node:\n  bots:\n    - {name: alpha, entry-file: bots/a.js}\n"))) {
            Api api = new Api(port);
            // With no session yet, the overview is refused.
            assertEquals(401, api.get("/api/overview").status());
            Api.Reply wrong = api.login("nope", "");
            assertEquals(401, wrong.status());
            // The error text is compared exactly, so changing the server's wording breaks this
            // check.
            assertEquals("Wrong password.", wrong.field("error"));

            assertEquals(200, api.login("s3cret", "").status());
            Api.Reply overview = api.get("/api/overview");
            assertEquals(200, overview.status());
            var o = overview.json().getAsJsonObject();
            assertEquals("alpha", o.getAsJsonArray("node").get(0).getAsJsonObject().get("name").getAsString());
            // Nothing in this test starts the bot, so the overview reports it as STOPPED.
            assertEquals("STOPPED", o.getAsJsonArray("node").get(0).getAsJsonObject().get("state").getAsString());
            assertEquals("web", o.getAsJsonArray("tunnels").get(0).getAsJsonObject().get("name").getAsString());
            // Only the presence of the discord key is checked, not its contents.
            assertTrue(o.has("discord"));

            assertEquals(200, api.post("/api/logout", "{}").status());
            // After logout the same Api session no longer gets through.
            assertEquals(401, api.get("/api/overview").status());
        }
    }

    @Test
    void twoFactorLoginNeedsACurrentCodeUntilTheConsoleDisablesIt() throws Exception {
        int port = Api.freePort();
        String secret = "JBFHX9CSUMMI2IFV";
        try (Harness h = Harness.start(dir, config(port, "")) ) {
            // 2FA is switched on directly in the config, without going through the enable
            // endpoint.
            h.wrapper.getConfig().setTotp(secret, true);
            Api api = new Api(port);
            assertEquals("Wrong or missing 2FA code.", api.login("s3cret", "").field("error"));
            // Adding 500000 modulo 1000000 always gives a different six-digit code: 123456 becomes
            // 623456, 654321 becomes 154321, and %06d keeps any leading zeros.
            String wrongCode = String.format("%06d", (Integer.parseInt(Api.totp(secret)) + 500_000) % 1_000_000);
            assertEquals(401, api.login("s3cret", wrongCode).status());
            assertEquals(200, api.login("s3cret", Api.totp(secret)).status());
            assertEquals(200, api.get("/api/overview").status());

            assertTrue(h.commandAndWait("dashboard 2fa disable", "2FA disabled", 5000));
            // A fresh Api with no code logs in once the console has disabled 2FA.
            assertEquals(200, new Api(port).login("s3cret", "").status());
        }
    }
}
