/*
 * Checks DiscordPermissions.isAllowed against Mockito members: an empty or null list denies,
 * everyone admits any member, user:<id> matches the member's id, and role:<id> matches any one of
 * the member's role ids.
 */
package dev.spider.pterowrapper.discordbot;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class DiscordPermissionsTest {

    /**
     * Builds a mock member whose getId returns id and whose getRoles holds one mock Role per given
     * id, in order; with no ids the role list is empty. DiscordBotManagerImplTest uses it as well.
     */
    static Member member(String id, String... roleIds) {
        Member m = mock(Member.class);
        when(m.getId()).thenReturn(id);
        List<Role> roles = new java.util.ArrayList<>();
        for (String r : roleIds) {
            Role role = mock(Role.class);
            when(role.getId()).thenReturn(r);
            roles.add(role);
        }
        when(m.getRoles()).thenReturn(roles);
        return m;
    }

    @Test
    void emptyListDeniesEveryone() {
        assertFalse(DiscordPermissions.isAllowed(List.of(), member("1", "10")));
        assertFalse(DiscordPermissions.isAllowed(null, member("1")));
    }

    @Test
    void everyoneAllowsAnyMember() {
        assertTrue(DiscordPermissions.isAllowed(List.of("everyone"), member("1")));
    }

    @Test
    void userEntryMatchesOnlyThatUser() {
        assertTrue(DiscordPermissions.isAllowed(List.of("user:42"), member("42")));
        assertFalse(DiscordPermissions.isAllowed(List.of("user:42"), member("43")));
    }

    @Test
    void roleEntryMatchesMembersHoldingTheRole() {
        assertTrue(DiscordPermissions.isAllowed(List.of("role:7"), member("1", "5", "7")));
        assertFalse(DiscordPermissions.isAllowed(List.of("role:7"), member("1", "5")));
    }
}
