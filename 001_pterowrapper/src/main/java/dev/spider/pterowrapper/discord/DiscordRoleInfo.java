package dev.spider.pterowrapper.discord;

/** A guild role as the dashboard's permission editor shows it. */
public record DiscordRoleInfo(String id, String name, String colorHex) {}
