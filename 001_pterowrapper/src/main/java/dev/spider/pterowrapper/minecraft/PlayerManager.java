package dev.spider.pterowrapper.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Whitelist / op / ban management plus a live "who's online" query, built on top of
 * {@link MinecraftServerManager}'s command execution.
 *
 * Actions are sent as plain server commands over RCON; the whitelist, op and ban
 * lists are read directly from the server's JSON files in its working directory.
 */
public class PlayerManager {

	private final MinecraftServerManager mgr;

	public PlayerManager(MinecraftServerManager mgr) {
		this.mgr = mgr;
	}

	// ---- result types ----

	/** Generic outcome of any single whitelist/op/ban command. */
	public record ActionResult(boolean success, String message) {}

	/** Parsed result of the `list` command. */
	public record OnlinePlayers(boolean success, String message, int online, int max, List<String> names) {}

	/** A single whitelist or op entry, as stored in its JSON file. */
	public record ListEntry(String name, String uuid) {}

	/** A single ban entry, as stored in banned-players.json. */
	public record BanEntry(String name, String uuid, String reason, String source, String created, String expires) {}

	// ---- online roster ----

	/**
	 * Runs `list` and returns the raw server output plus a best-effort parse into
	 * player counts and names. If the command couldn't be run, the failure message
	 * is returned instead with no players.
	 */
	public OnlinePlayers listOnline() {
		ActionResult r = runCommand("list");
		if (!r.success()) {
			return new OnlinePlayers(false, r.message(), 0, 0, List.of());
		}
		String text = r.message() == null ? "" : r.message();
		int online = 0, max = 0;
		List<String> names = new ArrayList<>();
		// Example: "There are 2 of a max of 20 players online: Alex, Steve" gives online=2, max=20
		// and names [Alex, Steve]. If the text does not match, both counts stay 0 and the result
		// still reports success.
		Matcher m = Pattern.compile("(\\d+) of a max of (\\d+)").matcher(text);
		if (m.find()) {
			// Expected shape: "There are X of a max of Y players online: ..."
			online = Integer.parseInt(m.group(1));
			max = Integer.parseInt(m.group(2));
		}
		// Names are taken from everything after the first colon. When no one is online there is
		// nothing after it, so the list is empty.
		int colon = text.indexOf(':');
		if (colon >= 0 && colon + 1 < text.length()) {
			String rest = text.substring(colon + 1).trim();
			if (!rest.isEmpty()) {
				for (String n : rest.split(",")) {
					String t = n.trim();
					if (!t.isEmpty()) names.add(t);
				}
			}
		}
		return new OnlinePlayers(true, text, online, max, names);
	}

	// ---- moderation actions (all raw command text) ----

	public ActionResult kick(String name, String reason) {
		// A null or blank reason is left off so the server uses its own default message.
		return runCommand(reason == null || reason.isBlank()
				? "kick " + name
				: "kick " + name + " " + reason);
	}

	public ActionResult ban(String name, String reason) {
		return runCommand(reason == null || reason.isBlank()
				? "ban " + name
				: "ban " + name + " " + reason);
	}

	public ActionResult pardon(String name) {
		return runCommand("pardon " + name);
	}

	public ActionResult op(String name) {
		return runCommand("op " + name);
	}

	public ActionResult deop(String name) {
		return runCommand("deop " + name);
	}

	public ActionResult whitelistAdd(String name) {
		return runCommand("whitelist add " + name);
	}

	public ActionResult whitelistRemove(String name) {
		return runCommand("whitelist remove " + name);
	}

	/**
	 * Shared gate for all command-based actions: RCON must be enabled for this
	 * server's entry, the server must be running, and the command must actually
	 * have gone through RCON.
	 */
	private ActionResult runCommand(String command) {
		// This check runs before anything is sent, so a server without RCON never receives the
		// command by another route.
		if (!mgr.getEntry().rconEnabled) {
			return new ActionResult(false, "RCON is not enabled for this server — enable it in Edit to manage players.");
		}
		MinecraftServerManager.CommandResult r = mgr.executeCommand(command);
		if (!r.success()) return new ActionResult(false, "Server is not running.");
		// A command that ran but not over RCON is reported as a failure, because its effect can't
		// be confirmed.
		if (!r.viaRcon()) {
			return new ActionResult(false, "RCON connection failed — the command may not have applied. Check this server's RCON settings.");
		}
		return new ActionResult(true, r.output());
	}

	// ---- file-backed reads ----

	public List<ListEntry> readWhitelist() { return readListEntries("whitelist.json"); }
	public List<ListEntry> readOps()       { return readListEntries("ops.json"); }

	private List<ListEntry> readListEntries(String filename) {
		JsonArray arr = readJsonArray(filename);
		// A missing or unreadable file, or one whose top level is not an array, gives an empty
		// list.
		if (arr == null) return List.of();
		List<ListEntry> out = new ArrayList<>();
		for (JsonElement el : arr) {
			// Array entries that are not objects are skipped instead of failing the whole read.
			if (!el.isJsonObject()) continue;
			JsonObject o = el.getAsJsonObject();
			out.add(new ListEntry(
					o.has("name") ? o.get("name").getAsString() : "?",
					o.has("uuid") ? o.get("uuid").getAsString() : ""));
		}
		return out;
	}

	/**
	 * Reads the player bans from banned-players.json. Missing fields come back as
	 * empty strings ("?" for the name).
	 */
	public List<BanEntry> readBanned() {
		JsonArray arr = readJsonArray("banned-players.json");
		if (arr == null) return List.of();
		List<BanEntry> out = new ArrayList<>();
		for (JsonElement el : arr) {
			if (!el.isJsonObject()) continue;
			JsonObject o = el.getAsJsonObject();
			out.add(new BanEntry(
					o.has("name") ? o.get("name").getAsString() : "?",
					o.has("uuid") ? o.get("uuid").getAsString() : "",
					o.has("reason") ? o.get("reason").getAsString() : "",
					o.has("source") ? o.get("source").getAsString() : "",
					o.has("created") ? o.get("created").getAsString() : "",
					o.has("expires") ? o.get("expires").getAsString() : ""));
		}
		return out;
	}

	private JsonArray readJsonArray(String filename) {
		// The file is looked up in the server's working directory, where the server keeps these
		// lists.
		File f = new File(mgr.resolveWorkDir(), filename);
		if (!f.exists()) return null;
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			JsonElement el = JsonParser.parseReader(r);
			return el.isJsonArray() ? el.getAsJsonArray() : null;
		} catch (Exception e) {
			return null;
		}
	}

}
