package dev.spider.pterowrapper.discord;

import java.util.List;

/**
 * The Discord bot integration, implemented by the separately installed plugin jar
 * (loaded by {@link dev.spider.pterowrapper.plugin.PluginLoader}) and driven by PteroWrapper.
 */
public interface DiscordBotPlugin {

    /** Connects with the bot token and registers the slash commands in the guild. */
    void start(String token, String guildId);

    /** Disconnects; safe to call twice. */
    void shutdown();

    boolean isConnected();

    /** The bot's tag, or null when not connected. */
    String getBotTag();

    /** The configured guild's name, or null when it is not reachable. */
    String getGuildName();

    /** The last connection error, or null. */
    String getLastError();

    /** The guild's roles, for the dashboard's permission editor. */
    List<DiscordRoleInfo> listRoles();

    /** A user's name and avatar, or null when unknown. */
    DiscordUserInfo resolveUser(String userId);
}
