/*
 * Runs a Discord bot that lets guild members control the wrapper's Node.js, Python, Minecraft and
 * tunnel services through slash commands. start builds the JDA client, waits until it is ready,
 * then registers the command tree in one guild. The client and guild ID live in volatile fields
 * that the query methods and shutdown read. Each slash command becomes an action key, is checked
 * against the configured allowlist by DiscordPermissions, and goes to a per-service dispatch
 * method that returns the reply text. Until start succeeds, listRoles returns an empty list and
 * resolveUser returns null.
 */
package dev.spider.pterowrapper.discordbot;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.discord.DiscordActions;
import dev.spider.pterowrapper.discord.DiscordBotPlugin;
import dev.spider.pterowrapper.discord.DiscordRoleInfo;
import dev.spider.pterowrapper.discord.DiscordUserInfo;
import dev.spider.pterowrapper.minecraft.MinecraftServerManager;
import dev.spider.pterowrapper.node.NodeProcessManager;
import dev.spider.pterowrapper.python.PythonProcessManager;
import dev.spider.pterowrapper.tunnel.TunnelInstance;
import dev.spider.pterowrapper.tunnel.TunnelManager;
import dev.spider.pterowrapper.util.Errors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;

/**
 * JDA-backed implementation of {@link DiscordBotPlugin}.
 *
 * <p>This class owns the {@link JDA} instance, registers slash commands in
 * the configured guild, and dispatches each invocation to the matching
 * manager in {@link PteroWrapper}. Permission enforcement runs before
 * dispatch — a denied command replies ephemerally and never reaches the manager.
 *
 * <p>All replies are sent ephemerally.
 */
public class DiscordBotManagerImpl extends ListenerAdapter implements DiscordBotPlugin {

    /**
     * Supplies the configuration, the log sink, the scheduler and every service manager that the
     * dispatch methods act on.
     */
    private final PteroWrapper wrapper;

    /** Configured guild ID — set on {@link #start}. */
    private volatile String guildId;

    /** The active JDA client, or {@code null} when not connected. */
    private volatile JDA jda;

    /** Last error encountered while connecting. */
    private volatile String lastError;

    /**
     * No connection is made here; the client stays null until start is called, so every query
     * reports disconnected.
     */
    public DiscordBotManagerImpl(PteroWrapper wrapper) {
        this.wrapper = wrapper;
    }

    // ── Lifecycle ────────────────────────────────────────────────────

    /**
     * Connects to Discord and registers slash commands in the configured
     * guild. Blocks until JDA reports ready.
     *
     * @param token the bot token
     * @param guildId the target Discord guild ID
     */
    public void start(String token, String guildId) {
        // The guild ID is stored before connecting, so getGuild can use it while the commands are
        // registered and the connect message is logged.
        this.guildId = guildId;
        try {
            // createLight builds a client with most caching disabled; this instance is added as
            // the listener so that onSlashCommandInteraction receives command events.
            this.jda = JDABuilder.createLight(token)
                    .addEventListeners(this)
                    .build();
            // This blocks the caller until the gateway is ready. Without the wait, getGuild could
            // return null and registerCommands would skip registration.
            this.jda.awaitReady();
            // Registration is queued asynchronously, so start returns before Discord confirms the
            // commands; the result appears only in the log.
            registerCommands();
            // If the bot is not a member of the configured guild, the raw guild ID is logged in
            // place of the guild name.
            wrapper.log("[Discord Bot] Connected as "
                    + jda.getSelfUser().getAsTag()
                    + " to guild " + (getGuild() != null ? getGuild().getName() : guildId));
        } catch (Exception e) {
            // Any failure from building, waiting or registering lands here, and the description is
            // kept for getLastError.
            this.lastError = Errors.describe(e);
            wrapper.log("[Discord Bot] Failed to connect: " + lastError);
            // The field is cleared before the old client is shut down, so concurrent readers such
            // as isConnected see null rather than a client that is closing.
            JDA leaked = this.jda;
            this.jda = null;
            if (leaked != null) leaked.shutdown();
        }
    }

    /** Disconnects from Discord and frees JDA resources. Safe to call twice. */
    @Override
    public void shutdown() {
        // Shutdown starts before the wait; the wait gives the client up to 10 seconds to close its
        // connections.
        if (jda != null) {
            jda.shutdown();
            // Any exception from the wait, including interruption, is discarded, so the field is
            // still cleared below.
            try { jda.awaitShutdown(10, TimeUnit.SECONDS); }
            catch (Exception ignored) {}
            jda = null;
        }
    }

    /**
     * Returns null when there is no client or when the bot cannot see the configured guild.
     */
    private Guild getGuild() {
        return jda != null ? jda.getGuildById(guildId) : null;
    }

    // ── DiscordBotPlugin queries ─────────────────────────────────────

    @Override
    public boolean isConnected() {
        // The bot counts as connected only when the configured guild is also visible; a client
        // that is logged in but outside that guild reports false.
        return jda != null && getGuild() != null;
    }

    @Override
    public String getBotTag() {
        return jda != null && jda.getSelfUser() != null
                ? jda.getSelfUser().getAsTag()
                : null;
    }

    @Override
    public String getGuildName() {
        return getGuild() != null ? getGuild().getName() : null;
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    @Override
    public List<DiscordRoleInfo> listRoles() {
        Guild g = getGuild();
        // With no guild, an empty immutable list is returned rather than null.
        if (g == null) return List.of();
        List<DiscordRoleInfo> out = new ArrayList<>();
        for (Role role : g.getRoles()) {
            // getRGB packs alpha into the top byte, and the mask drops it. For example, opaque red
            // gives 0xFFFF0000, which masks to 0xFF0000 and formats as "#ff0000"; a role with no
            // colour gets a null hex value.
            String colorHex = role.getColor() != null
                    ? String.format("#%06x", role.getColor().getRGB() & 0xFFFFFF)
                    : null;
            out.add(new DiscordRoleInfo(role.getId(), role.getName(), colorHex));
        }
        return out;
    }

    @Override
    public DiscordUserInfo resolveUser(String userId) {
        if (jda == null) return null;
        try {
            // complete() blocks the calling thread on a REST lookup; any exception, such as an
            // unknown ID, falls through to the null return below.
            User user = jda.retrieveUserById(userId).complete();
            return user != null
                    ? new DiscordUserInfo(user.getId(), user.getName(),
                            user.getEffectiveAvatarUrl())
                    : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ── Slash command registration ────────────────────────────────────

    private void registerCommands() {
        // Commands are registered per guild, so without a visible guild nothing is registered and
        // the failure is only logged.
        Guild g = getGuild();
        if (g == null) {
            wrapper.log("[Discord Bot] Configured guild ID not found among this bot's guilds.");
            return;
        }
        // The name option is optional and shared by most subcommands; when it is omitted, the
        // dispatch methods fall back to the first manager, except for tunnels, which require a
        // name.
        OptionData nameOpt = new OptionData(OptionType.STRING, "name",
                "Instance name (omit for the only/first one)", false);
        // The command option is required, and it is added before the optional name in the send
        // subcommand because Discord requires required options to come first.
        OptionData cmdOpt = new OptionData(OptionType.STRING, "command",
                "Command to send", true);

        // updateCommands replaces the guild's whole command set with the list below, so any guild
        // command not listed here is removed.
        g.updateCommands()
         .addCommands(
                 Commands.slash("node", "Manage Node.js bots")
                     .addSubcommands(
                         new SubcommandData("start", "Start a bot").addOptions(nameOpt),
                         new SubcommandData("stop", "Stop a bot").addOptions(nameOpt),
                         new SubcommandData("restart", "Restart a bot").addOptions(nameOpt),
                         new SubcommandData("list", "List all Node.js bots"),
                         new SubcommandData("status", "Show a bot's status").addOptions(nameOpt)
                     ),
                 Commands.slash("python", "Manage Python bots")
                     .addSubcommands(
                         new SubcommandData("start", "Start a bot").addOptions(nameOpt),
                         new SubcommandData("stop", "Stop a bot").addOptions(nameOpt),
                         new SubcommandData("restart", "Restart a bot").addOptions(nameOpt),
                         new SubcommandData("list", "List all Python bots"),
                         new SubcommandData("status", "Show a bot's status").addOptions(nameOpt)
                     ),
                 Commands.slash("mc", "Manage Minecraft servers")
                     .addSubcommands(
                         new SubcommandData("start", "Start a server").addOptions(nameOpt),
                         new SubcommandData("stop", "Stop a server").addOptions(nameOpt),
                         new SubcommandData("kill", "Force-kill a server").addOptions(nameOpt),
                         new SubcommandData("restart", "Restart a server").addOptions(nameOpt),
                         new SubcommandData("list", "List all Minecraft servers"),
                         new SubcommandData("status", "Show a server's status").addOptions(nameOpt),
                         new SubcommandData("send", "Send a console command")
                                 .addOptions(cmdOpt, nameOpt)
                     ),
                 Commands.slash("tunnel", "Manage tunnels")
                     .addSubcommands(
                         new SubcommandData("start", "Start a tunnel").addOptions(nameOpt),
                         new SubcommandData("stop", "Stop a tunnel").addOptions(nameOpt),
                         new SubcommandData("restart", "Restart a tunnel").addOptions(nameOpt),
                         new SubcommandData("list", "List all tunnels")
                     ),
                 Commands.slash("status", "Overview of every managed service")
             )
             .queue(
                 ok -> wrapper.log("[Discord Bot] Slash commands registered."),
                 err -> wrapper.log("[Discord Bot] Failed to register commands: "
                         + Errors.describe(err))
             );
    }

    // ── Command dispatch ──────────────────────────────────────────────

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        String top = event.getName();
        String sub = event.getSubcommandName();
        // Top-level /status has no subcommand, so sub is null; special-casing it avoids a key like
        // "status-null". Other keys look like "mc-send" or "node-start".
        String action = "status".equals(top) ? "status" : top + "-" + sub;

        Member member = event.getMember();
        // getMember is null when the interaction does not come from a guild, such as a direct
        // message, so the role check below cannot run.
        if (member == null) {
            event.reply("This bot only works inside the configured server.")
                 .setEphemeral(true).queue();
            return;
        }

        // The action is checked before the permission lookup, so unlisted actions are rejected
        // without reading the configuration.
        if (!DiscordActions.isKnownAction(action)) {
            event.reply("Unknown command.").setEphemeral(true).queue();
            return;
        }

        List<String> allowed = wrapper.getConfig().getDiscordPermissions(action);
        // Entries may be "everyone", "user:<id>" or "role:<id>". A null or empty list denies, so
        // an action missing from the configuration is refused.
        boolean permitted = DiscordPermissions.isAllowed(allowed, member);
        // Both allowed and denied attempts are logged with the user's tag and ID.
        wrapper.log("[Discord Bot] " + member.getUser().getAsTag() + " (" + member.getId()
                + ") invoked '" + action + "' — " + (permitted ? "allowed" : "denied"));
        if (!permitted) {
            event.reply("You don't have permission to run this command.")
                 .setEphemeral(true).queue();
            return;
        }

        // A missing option yields null, and null means "use the first manager" in the node, python
        // and mc dispatchers.
        String name = event.getOption("name") != null
                ? event.getOption("name").getAsString() : null;

        String reply;
        switch (top) {
            case "node"    -> reply = dispatchNode(sub, name);
            case "python"  -> reply = dispatchPython(sub, name);
            // The command option exists only on /mc send; for other mc subcommands it is null and
            // is ignored.
            case "mc"      -> reply = dispatchMc(sub, name,
                                event.getOption("command") != null
                                        ? event.getOption("command").getAsString() : null);
            case "tunnel"  -> reply = dispatchTunnel(sub, name);
            case "status"  -> reply = dispatchGlobalStatus();
            default        -> reply = "Unknown command.";
        }
        // Every path, including errors from the dispatchers, replies exactly once with an
        // ephemeral message.
        event.reply(reply).setEphemeral(true).queue();
    }

    private String dispatchNode(String sub, String name) {
        // list ignores the name and prints one "name — state" line per manager in the map's
        // iteration order.
        if ("list".equals(sub)) {
            Map<String, NodeProcessManager> bots = wrapper.getAllNodeManagers();
            if (bots.isEmpty()) return "No Node.js bots configured.";
            StringBuilder sb = new StringBuilder();
            for (NodeProcessManager mgr : bots.values()) {
                sb.append(mgr.getBotName()).append(" — ").append(mgr.getState()).append('\n');
            }
            return sb.toString();
        }
        NodeProcessManager mgr = name != null
                ? wrapper.getNodeManager(name)
                : wrapper.getFirstNodeManager();
        // When the name was omitted, "(none configured)" appears, because a null from
        // getFirstNodeManager means no bots exist.
        if (mgr == null) return "Bot not found: " + (name != null ? name : "(none configured)");
        return switch (sub) {
            // start and stop are handed to the scheduler, so the reply is sent before they finish;
            // restart is called directly on the event thread.
            case "start"   -> { wrapper.getScheduler().submit(mgr::start); yield "Starting " + mgr.getBotName() + "..."; }
            case "stop"    -> { wrapper.getScheduler().submit(mgr::stop); yield "Stopping " + mgr.getBotName() + "..."; }
            case "restart" -> { mgr.restart(); yield "Restarting " + mgr.getBotName() + "..."; }
            case "status"  -> mgr.getBotName()
                              + " | State: " + mgr.getState()
                              + " | PID: " + mgr.getPid()
                              + " | Uptime: " + mgr.getUptimeString()
                              + " | Restarts: " + mgr.getTotalRestarts();
            default        -> "Unknown subcommand.";
        };
    }

    /**
     * Same flow as dispatchNode, applied to the Python managers.
     */
    private String dispatchPython(String sub, String name) {
        if ("list".equals(sub)) {
            Map<String, PythonProcessManager> bots = wrapper.getAllPythonManagers();
            if (bots.isEmpty()) return "No Python bots configured.";
            StringBuilder sb = new StringBuilder();
            for (PythonProcessManager mgr : bots.values()) {
                sb.append(mgr.getBotName()).append(" — ").append(mgr.getState()).append('\n');
            }
            return sb.toString();
        }
        PythonProcessManager mgr = name != null
                ? wrapper.getPythonManager(name)
                : wrapper.getFirstPythonManager();
        if (mgr == null) return "Bot not found: " + (name != null ? name : "(none configured)");
        return switch (sub) {
            case "start"   -> { wrapper.getScheduler().submit(mgr::start); yield "Starting " + mgr.getBotName() + "..."; }
            case "stop"    -> { wrapper.getScheduler().submit(mgr::stop); yield "Stopping " + mgr.getBotName() + "..."; }
            case "restart" -> { mgr.restart(); yield "Restarting " + mgr.getBotName() + "..."; }
            case "status"  -> mgr.getBotName()
                              + " | State: " + mgr.getState()
                              + " | PID: " + mgr.getPid()
                              + " | Uptime: " + mgr.getUptimeString()
                              + " | Restarts: " + mgr.getTotalRestarts();
            default        -> "Unknown subcommand.";
        };
    }

    /**
     * Same flow as dispatchNode, with kill added alongside start and stop on the scheduler, plus a
     * send subcommand.
     */
    private String dispatchMc(String sub, String name, String command) {
        if ("list".equals(sub)) {
            Map<String, MinecraftServerManager> servers = wrapper.getAllMinecraftManagers();
            if (servers.isEmpty()) return "No Minecraft servers configured.";
            StringBuilder sb = new StringBuilder();
            for (MinecraftServerManager mgr : servers.values()) {
                sb.append(mgr.getName()).append(" — ").append(mgr.getState()).append('\n');
            }
            return sb.toString();
        }
        MinecraftServerManager mgr = name != null
                ? wrapper.getMinecraftManager(name)
                : wrapper.getFirstMinecraftManager();
        if (mgr == null) return "Server not found: " + (name != null ? name : "(none configured)");
        return switch (sub) {
            case "start"   -> { wrapper.getScheduler().submit(mgr::start); yield "Starting " + mgr.getName() + "..."; }
            case "stop"    -> { wrapper.getScheduler().submit(mgr::stop); yield "Stopping " + mgr.getName() + "..."; }
            case "kill"    -> { wrapper.getScheduler().submit(mgr::kill); yield "Force-killing " + mgr.getName() + "..."; }
            case "restart" -> { mgr.restart(); yield "Restarting " + mgr.getName() + "..."; }
            case "status"  -> mgr.getName()
                              + " | State: " + mgr.getState()
                              + " | PID: " + mgr.getPid()
                              + " | Uptime: " + mgr.getUptimeString()
                              + " | Restarts: " + mgr.getTotalRestarts();
            case "send"    -> {
                // A null or whitespace-only command is answered with a usage hint and never
                // reaches the server.
                if (command == null || command.isBlank()) yield "Usage: /mc send <name> <command>";
                // A false return from sendCommand is reported as the server not running.
                boolean sent = mgr.sendCommand(command);
                yield sent ? "Sent: " + command : "Server '" + mgr.getName() + "' is not running.";
            }
            default        -> "Unknown subcommand.";
        };
    }

    private String dispatchTunnel(String sub, String name) {
        TunnelManager tm = wrapper.getTunnelManager();
        if ("list".equals(sub)) {
            Collection<TunnelInstance> tunnels = tm.getAllTunnels();
            if (tunnels.isEmpty()) return "No tunnels configured.";
            StringBuilder sb = new StringBuilder();
            for (TunnelInstance t : tunnels) {
                // The arrow and public URL are appended only when the tunnel reports one.
                String url = t.getPublicUrl() != null ? " → " + t.getPublicUrl() : "";
                sb.append(t.getName()).append(" — ").append(t.getState()).append(url).append('\n');
            }
            return sb.toString();
        }
        // Unlike the other services, tunnels need an explicit name; there is no first-tunnel
        // fallback.
        if (name == null) return "Usage: /tunnel " + sub + " <name>";
        // For any sub outside start, stop and restart, ok stays false and the tunnel manager is
        // not called. A false result from a listed case is reported below as "Tunnel not found".
        boolean ok = switch (sub) {
            case "start"   -> tm.startTunnel(name);
            case "stop"    -> tm.stopTunnel(name);
            case "restart" -> tm.restartTunnel(name);
            default        -> false;
        };
        // Defensive: sub-command should be one of the listed cases above.
        if (!DiscordActions.isKnownAction("tunnel-" + sub)) return "Unknown subcommand.";
        // start falls into the default, so it reads "Starting".
        String doing = switch (sub) {
            case "stop"    -> "Stopping";
            case "restart" -> "Restarting";
            default        -> "Starting";
        };
        return ok ? doing + " " + name + "..."
                  : "Tunnel not found: " + name;
    }

    /**
     * Reports only counts per service, using Discord bold markdown; individual states come from
     * each service's list subcommand.
     */
    private String dispatchGlobalStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("**Node.js:** ").append(wrapper.getAllNodeManagers().size()).append(" bot(s)\n");
        sb.append("**Python:** ").append(wrapper.getAllPythonManagers().size()).append(" bot(s)\n");
        sb.append("**Minecraft:** ").append(wrapper.getAllMinecraftManagers().size()).append(" server(s)\n");
        // Tunnels are counted from the tunnel manager's collection, while the other services are
        // counted from the wrapper's manager maps.
        sb.append("**Tunnels:** ").append(wrapper.getTunnelManager().getAllTunnels().size()).append(" configured\n");
        return sb.toString();
    }
}
