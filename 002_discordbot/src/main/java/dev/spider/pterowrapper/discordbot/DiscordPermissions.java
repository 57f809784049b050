package dev.spider.pterowrapper.discordbot;

import java.util.List;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;

/** Pure permission check with no JDA-instance state. */
final class DiscordPermissions {

    private DiscordPermissions() {}

    /**
     * Returns true when {@code member} is allowed to invoke an action whose
     * configured allowlist is {@code entries}. An empty list denies by
     * default; the wildcard {@code "everyone"} allows any member without
     * role scoping.
     */
    static boolean isAllowed(List<String> entries, Member member) {
        // A missing or empty allowlist always denies.
        if (entries == null || entries.isEmpty()) return false;

        String userId = member.getId();
        for (String entry : entries) {
            // Entries take the forms "everyone", "user:<id>" or "role:<id>". substring(5) strips
            // the five-character prefix, so "role:123" becomes "123". Other entries are ignored.
            if ("everyone".equals(entry)) return true;
            if (entry.startsWith("user:") && entry.substring(5).equals(userId)) return true;
            if (entry.startsWith("role:")) {
                String roleId = entry.substring(5);
                for (Role role : member.getRoles()) {
                    if (role.getId().equals(roleId)) return true;
                }
            }
        }
        return false;
    }
}
