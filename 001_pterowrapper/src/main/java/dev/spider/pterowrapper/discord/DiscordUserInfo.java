package dev.spider.pterowrapper.discord;

/** A Discord user as the dashboard's permission editor shows it. */
public record DiscordUserInfo(String id, String name, String avatarUrl) {}
