package dev.spider.pterowrapper.discord;

import java.util.List;

/**
 * The permission keys of the Discord bot's slash commands: "status", and
 * "&lt;command&gt;-&lt;subcommand&gt;" for every subcommand the bot registers. Each key has its own
 * allowlist under discord.bot.permissions in config.yml.
 */
public final class DiscordActions {

    private DiscordActions() {}

    public static final List<String> ALL = List.of(
            "status",
            "node-start", "node-stop", "node-restart", "node-list", "node-status",
            "python-start", "python-stop", "python-restart", "python-list", "python-status",
            "mc-start", "mc-stop", "mc-kill", "mc-restart", "mc-list", "mc-status", "mc-send",
            "tunnel-start", "tunnel-stop", "tunnel-restart", "tunnel-list");

    public static boolean isKnownAction(String action) {
        return action != null && ALL.contains(action);
    }
}
