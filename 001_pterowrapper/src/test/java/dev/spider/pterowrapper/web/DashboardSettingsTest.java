/*
 * Exercises the dashboard's settings endpoints against a wrapper started by Harness with the YAML
 * from DashboardServerTest.config. Each test logs in first, then checks both the HTTP replies and
 * the wrapper's config object or the config.yml it wrote. The 2FA test enables with a secret the
 * server issues, logs in again from a new session, and disables. The Discord test checks that the
 * token never comes back in the settings JSON and that a blank token leaves the saved one in
 * place. The permissions test checks storage per action, and that unknown entries or actions are
 * refused without touching what was stored.
 */
package dev.spider.pterowrapper.web;

import dev.spider.pterowrapper.Harness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The dashboard's settings: 2FA, the Discord bot and its permissions. */
class DashboardSettingsTest {

    @TempDir
    File dir;

    /**
     * Gives a code that always differs from the given one while staying six digits: 000123 becomes
     * 500123, and 700000 becomes 200000.
     */
    private static String wrong(String code) {
        return String.format("%06d", (Integer.parseInt(code) + 500_000) % 1_000_000);
    }

    @Test
    void twoFactorIsSetUpWithACurrentCodeAndTurnedOff() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, DashboardServerTest.config(port, ""))) {
            Api api = new Api(port).login();
            // The server generates the secret, and the test reads it back from the reply so that
            // it can compute valid codes.
            Api.Reply setup = api.post("/api/totp/setup");
            String secret = setup.field("secret");
            assertTrue(setup.field("uri").startsWith("otpauth://totp/") && setup.field("uri").contains("secret=" + secret));
            // A wrong code is refused with 400 and leaves 2FA off, as the next check confirms.
            assertEquals(400, api.post("/api/totp/enable", "code", wrong(Api.totp(secret))).status());
            assertFalse(h.wrapper.getConfig().isTotpEnabled());
            assertTrue(api.post("/api/totp/enable", "code", Api.totp(secret)).success());
            assertEquals(secret, h.wrapper.getConfig().getTotpSecret());
            // Logging out makes the following checks run from a session that has never passed 2FA.
            api.post("/api/logout");

            Api fresh = new Api(port);
            // Before any login, /api/session already tells a new client that a code is needed.
            assertTrue(fresh.get("/api/session").get("totpRequired").getAsBoolean());
            assertEquals(401, fresh.login("s3cret", "").status());
            assertEquals(401, fresh.login("s3cret", wrong(Api.totp(secret))).status());
            assertEquals(200, fresh.login("s3cret", Api.totp(secret)).status());
            // Disabling also needs a current code, even within a logged-in session.
            assertEquals(400, fresh.post("/api/totp/disable", "code", wrong(Api.totp(secret))).status());
            assertTrue(fresh.post("/api/totp/disable", "code", Api.totp(secret)).success());
            assertFalse(h.wrapper.getConfig().isTotpEnabled());
        }
    }

    @Test
    void discordSettingsAreSavedAndAppliedAndABlankTokenKeepsTheStoredOne() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, DashboardServerTest.config(port, ""))) {
            Api api = new Api(port).login();
            assertTrue(api.post("/api/discord", "enabled", true, "token", "tok-1", "guildId", "123").success());
            // No Discord plugin is present in this run, so the test waits up to 10000 ms for the
            // console to say so.
            assertTrue(Harness.waitFor(() -> h.output().contains("the Discord plugin isn't installed"), 10000));
            var discord = api.get("/api/settings").get("discord").getAsJsonObject();
            assertFalse(discord.get("pluginInstalled").getAsBoolean());
            assertTrue(discord.get("tokenSet").getAsBoolean());
            // The token is reported only as tokenSet, and its raw value must not appear anywhere
            // in the settings JSON.
            assertFalse(api.get("/api/settings").json().toString().contains("tok-1"));

            // An empty token in the form keeps the stored one, while guildId is replaced with the
            // new value.
            assertTrue(api.post("/api/discord", "enabled", true, "token", "", "guildId", "456").success());
            assertEquals("tok-1", h.wrapper.getConfig().getDiscordBotToken());
            assertEquals("456", h.wrapper.getConfig().getDiscordBotGuildId());
        }
    }

    @Test
    void permissionsAreSavedPerActionAndBadEntriesRefused() throws Exception {
        int port = Api.freePort();
        try (Harness h = Harness.start(dir, DashboardServerTest.config(port, ""))) {
            Api api = new Api(port).login();
            assertTrue(api.post("/api/discord/permissions", "action", "mc-start", "entries", List.of("role:111")).success());
            assertTrue(api.post("/api/discord/permissions", "action", "node-list", "entries", List.of("user:42", "everyone")).success());
            String yaml = Files.readString(new File(dir, "config.yml").toPath());
            // Passing yaml as the message prints the whole file when the check fails.
            assertTrue(yaml.contains("role:111") && yaml.contains("user:42"), yaml);
            var perms = api.get("/api/settings").get("permissions").getAsJsonObject();
            assertEquals("[\"user:42\",\"everyone\"]", perms.get("node-list").toString());
            // An action with no saved entries still appears in the settings, as an empty list.
            assertEquals("[]", perms.get("status").toString());

            assertTrue(api.post("/api/discord/permissions", "action", "node-list", "entries", List.of("everyone")).success());
            assertEquals(List.of("everyone"), h.wrapper.getConfig().getDiscordPermissions("node-list"));
            // An entry in none of the accepted forms is refused with 400, as is an unknown action
            // name, and neither call changes the stored list, as the last check confirms.
            assertEquals(400, api.post("/api/discord/permissions", "action", "node-list", "entries", List.of("admins")).status());
            assertEquals(400, api.post("/api/discord/permissions", "action", "rm-rf", "entries", List.of("everyone")).status());
            assertEquals(List.of("everyone"), h.wrapper.getConfig().getDiscordPermissions("node-list"));
        }
    }
}
