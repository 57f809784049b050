/*
 * Tests slash command handling in DiscordBotManagerImpl, using a real WrapperConfig loaded from a
 * temporary config.yml and Mockito mocks for the wrapper, its scheduler and its managers. invoke
 * builds a mocked event for one command and member, runs it through onSlashCommandInteraction, and
 * returns the text of the single reply, which must be ephemeral. The permission lists in the YAML
 * decide each outcome: node-list is open to everyone, mc-start needs role 77, mc-send needs user
 * 42, and status has no list. Whether submit was called on the scheduler shows whether a command
 * got past the permission check.
 */
package dev.spider.pterowrapper.discordbot;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.config.WrapperConfig;
import dev.spider.pterowrapper.minecraft.MinecraftServerManager;
import dev.spider.pterowrapper.node.NodeProcessManager;
import dev.spider.pterowrapper.tunnel.TunnelManager;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.requests.restaction.interactions.ReplyCallbackAction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class DiscordBotManagerImplTest {

    @TempDir
    File dir;

    PteroWrapper wrapper;
    ScheduledExecutorService scheduler;
    MinecraftServerManager survival;
    DiscordBotManagerImpl bot;

    @BeforeEach
    void setUp() throws Exception {
        File cfg = new File(dir, "config.yml");
        Files.writeString(cfg.toPath(), """
                discord:
                  bot:
                    permissions:
                      node-list: [everyone]
                      mc-start: ["role:77"]
                      mc-send: ["user:42"]
                      tunnel-start: [everyone]
                """);
        WrapperConfig config = new WrapperConfig(cfg);
        config.load();

        wrapper = mock(PteroWrapper.class);
        // The scheduler is a mock, so submitted tasks never run; the tests only check whether
        // submit was called.
        scheduler = mock(ScheduledExecutorService.class);
        when(wrapper.getConfig()).thenReturn(config);
        when(wrapper.getScheduler()).thenReturn(scheduler);

        NodeProcessManager alpha = mock(NodeProcessManager.class);
        when(alpha.getBotName()).thenReturn("alpha");
        when(alpha.getState()).thenReturn(NodeProcessManager.BotState.RUNNING);
        when(wrapper.getAllNodeManagers()).thenReturn(Map.of("alpha", alpha));

        survival = mock(MinecraftServerManager.class);
        when(survival.getName()).thenReturn("survival");
        // sendCommand reports success, so mc send can reply with what it sent.
        when(survival.sendCommand(anyString())).thenReturn(true);
        when(wrapper.getMinecraftManager("survival")).thenReturn(survival);
        // Both lookups return the same server, so the outcome doesn't depend on which one the bot
        // uses.
        when(wrapper.getFirstMinecraftManager()).thenReturn(survival);
        when(wrapper.getTunnelManager()).thenReturn(mock(TunnelManager.class));

        bot = new DiscordBotManagerImpl(wrapper);
    }

    /** Runs a slash command as member {@code userId} holding {@code roleIds}; returns the reply. */
    private String invoke(String top, String sub, Map<String, String> options, String userId, String... roleIds) {
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class);
        when(event.getName()).thenReturn(top);
        when(event.getSubcommandName()).thenReturn(sub);
        Member member = userId == null ? null : DiscordPermissionsTest.member(userId, roleIds);
        if (member != null) {
            User user = mock(User.class);
            when(user.getAsTag()).thenReturn("tester");
            when(member.getUser()).thenReturn(user);
        }
        when(event.getMember()).thenReturn(member);
        // Only the options in the map are stubbed, so getOption for any other name returns
        // Mockito's default of null, as in the tunnel usage case.
        options.forEach((k, v) -> {
            OptionMapping o = mock(OptionMapping.class);
            when(o.getAsString()).thenReturn(v);
            when(event.getOption(k)).thenReturn(o);
        });
        ReplyCallbackAction action = mock(ReplyCallbackAction.class);
        // setEphemeral returns the same mock action, so chained calls on the reply keep working.
        when(action.setEphemeral(anyBoolean())).thenReturn(action);
        when(event.reply(anyString())).thenReturn(action);

        bot.onSlashCommandInteraction(event);

        ArgumentCaptor<String> reply = ArgumentCaptor.forClass(String.class);
        // verify fails unless reply was called exactly once, and every reply must also be marked
        // ephemeral.
        verify(event).reply(reply.capture());
        verify(action).setEphemeral(true);
        return reply.getValue();
    }

    @Test
    void allowedCommandIsDispatchedToItsManager() {
        // Member 1 holds no roles, but node-list is open to everyone.
        assertTrue(invoke("node", "list", Map.of(), "1").contains("alpha — RUNNING"));
        assertEquals("Starting survival...", invoke("mc", "start", Map.of("name", "survival"), "1", "77"));
        // The default verify count is one, so the two commands together must submit exactly one
        // task.
        verify(scheduler).submit(any(Runnable.class));
    }

    @Test
    void deniedCommandNeverReachesTheManager() {
        // Role 78 doesn't match the required role:77.
        assertEquals("You don't have permission to run this command.",
                invoke("mc", "start", Map.of("name", "survival"), "1", "78"));
        // status has no permission list in the YAML, and this call is refused.
        assertEquals("You don't have permission to run this command.", invoke("status", null, Map.of(), "1"));
        // Neither denied call reaches the scheduler.
        verify(scheduler, never()).submit(any(Runnable.class));
    }

    @Test
    void mcSendGoesToTheServerForTheAllowedUser() {
        // User 42 matches user:42 without holding any role, while user 43 is refused.
        assertEquals("Sent: list", invoke("mc", "send", Map.of("command", "list"), "42"));
        verify(survival).sendCommand("list");
        assertEquals("You don't have permission to run this command.",
                invoke("mc", "send", Map.of("command", "list"), "43"));
    }

    @Test
    void commandsOutsideTheGuildOrWithoutATargetAreRefused() {
        assertEquals("This bot only works inside the configured server.", invoke("node", "list", Map.of(), null));
        // An unknown subcommand gets a fixed reply instead of an exception.
        assertEquals("Unknown command.", invoke("node", "explode", Map.of(), "1"));
        // tunnel start without a name option replies with usage text.
        assertEquals("Usage: /tunnel start <name>", invoke("tunnel", "start", Map.of(), "1"));
    }
}
