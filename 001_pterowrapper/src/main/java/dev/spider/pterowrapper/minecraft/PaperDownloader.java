package dev.spider.pterowrapper.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.util.Errors;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Iterator;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Fetches PaperMC jars from the Fill API v3 (fill.papermc.io/v3).
 *
 * Where they are: `https://fill.papermc.io/v3/projects/paper` (info, incl. all versions),
 * `.../versions/{version}/builds` (builds for a version), and a build entry's
 * `downloads.server:default.url` (the jar) plus SHA-256 in
 * `downloads.server:default.checksums.sha256`.
 *
 * ensureInstalled() resolves the version (pinned, or latest stable), picks the
 * first STABLE build listed
 * for it, downloads if not already cached, VERIFIES the SHA-256, and returns the
 * local jar. Keeps a "last-known.properties" map (version key -> jar filename) so
 * that if resolving or downloading fails, we fall back to the last jar we
 * used for that key instead of failing outright.
 */
public class PaperDownloader {

	private static final String API_BASE = "https://fill.papermc.io/v3/projects/paper";

	private final PteroWrapper wrapper;
	private final File cacheDir;
	private final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.build();

	public PaperDownloader(PteroWrapper wrapper) {
		this.wrapper = wrapper;
		this.cacheDir = new File(wrapper.getDataDir(), "runtime/paper");
	}

	private record Resolved(String version, int build, String downloadUrl, String downloadName, String sha256) {}

	/**
	 * Returns the jar for the given version (or latest when blank), downloading and
	 * verifying it if needed. Returns null if it couldn't be obtained (e.g. offline
	 * and nothing cached, with no "last known good" fallback available).
	 */
	public File ensureInstalled(String pinnedVersion, Consumer<String> logger) {
		cacheDir.mkdirs();

		// Step 1: normal attempt — ask the API what version/build we want.
		Resolved r = null;
		try {
			r = resolve(pinnedVersion, logger);
		} catch (Exception e) {
			if (isInterruption(e)) {
				Thread.currentThread().interrupt();
				logger.accept("Paper download cancelled.");
				return null;
			}
			logger.accept("[WARN] Failed to resolve Paper version/build (network issue?): " + Errors.describe(e));
		}

		if (r == null) {
			// Step 2: resolution failed — fall back to the last jar we
			// used for this same pinned/unpinned key, instead of
			// failing outright.
			return fallbackToLastKnown(pinnedVersion, logger);
		}

		// The build number is part of the file name, so each new build gets its own file and older
		// jars are left in the cache.
		File jarFile = new File(cacheDir, "paper-" + r.version() + "-" + r.build() + ".jar");
		// This code only ever creates this name by moving a .part file that passed the SHA-256
		// check, so an existing file is reused without hashing it again.
		if (jarFile.exists()) {
			rememberLastKnown(pinnedVersion, jarFile);
			return jarFile; // already downloaded
		}

		try {
			logger.accept("Downloading Paper " + r.version() + " build " + r.build() + " (" + r.downloadName() + ")...");
			// The download goes to a ".part" name first, so an interrupted or corrupt transfer
			// never sits under the final name that the existence check above relies on.
			File tmp = new File(cacheDir, jarFile.getName() + ".part");
			downloadTo(r.downloadUrl(), tmp);

			String actual = sha256(tmp);
			// sha256() always returns lowercase hex, so the comparison ignores case in case the
			// API sends uppercase.
			if (!actual.equalsIgnoreCase(r.sha256())) {
				tmp.delete();
				logger.accept("[ERROR] SHA-256 mismatch for Paper " + r.version() + " build " + r.build()
						+ " — expected " + r.sha256() + " but got " + actual + ". Refusing to use this jar.");
				// Step 3: verification failed — distinct user-facing message from a
				// plain download/network failure, but same fallback path either way.
				return fallbackToLastKnown(pinnedVersion, logger);
			}

			// REPLACE_EXISTING lets this succeed if the final jar appeared while this download was
			// running.
			Files.move(tmp.toPath(), jarFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			logger.accept("Paper " + r.version() + " build " + r.build() + " installed and verified.");
			rememberLastKnown(pinnedVersion, jarFile);
			return jarFile;
		} catch (Exception e) {
			// An interrupted download is reported as a cancel, not as an error,
			// and does not fall back to a previous jar.
			if (isInterruption(e)) {
				Thread.currentThread().interrupt();
				logger.accept("Paper download cancelled.");
				return null;
			}
			logger.accept("[ERROR] Paper download failed: " + Errors.describe(e));
			return fallbackToLastKnown(pinnedVersion, logger);
		}
	}

	private boolean isInterruption(Throwable e) {
		// HttpClient.send throws InterruptedException directly, and the cause check also catches
		// it when it arrives wrapped in another exception.
		return e instanceof InterruptedException || e.getCause() instanceof InterruptedException;
	}

	// ---- resolution ----

	private Resolved resolve(String pinnedVersion, Consumer<String> logger) throws Exception {
		// "latest" in any case, null and blank all mean unpinned, and a pinned value is trimmed
		// before it goes into the URL.
		if (pinnedVersion != null && !pinnedVersion.isBlank() && !pinnedVersion.equalsIgnoreCase("latest")) {
			return resolveBuildForVersion(pinnedVersion.trim(), logger);
		}
		String v = resolveLatestStableVersion(logger);
		if (v == null) return null;
		return resolveBuildForVersion(v, logger);
	}

	/**
	 * Walks the versions in the order the API lists them (at most 12 candidates) and
	 * returns the first one that has a STABLE build. If none of them has one, falls
	 * back to the first listed version regardless of channel.
	 */
	private String resolveLatestStableVersion(Consumer<String> logger) throws Exception {
		// A missing "versions" object or a build without a "channel" field throws here, and
		// ensureInstalled treats that as a resolve failure and uses the last-known fallback.
		JsonObject info = getJson(API_BASE);
		JsonObject versions = info.getAsJsonObject("versions");
		int checked = 0;
		String newest = null;
		Iterator<String> families = versions.keySet().iterator();
		// The limit of 12 keeps this to at most 13 HTTP requests: one info call plus one builds
		// call per candidate version. The loop relies on the API listing families and versions
		// newest first.
		while (families.hasNext() && checked < 12) {
			JsonArray family = versions.getAsJsonArray(families.next());
			for (JsonElement vEl : family) {
				if (checked >= 12) break;
				String version = vEl.getAsString();
				// The first listed version is recorded before its builds are fetched, so the
				// fallback below still has a value even when that version has no builds.
				if (newest == null) newest = version;
				checked++;

				JsonArray builds = getJsonArray(API_BASE + "/versions/" + version + "/builds");
				for (JsonElement bEl : builds) {
					if ("STABLE".equals(bEl.getAsJsonObject().get("channel").getAsString())) {
						return version;
					}
				}
			}
		}
		logger.accept("[WARN] No Paper version with a STABLE build found in the newest " + checked
				+ " candidates — falling back to the newest version regardless of channel.");
		// If the API lists no versions at all, this is null and resolve() returns null, which
		// sends ensureInstalled to the last-known fallback.
		return newest;
	}

	private Resolved resolveBuildForVersion(String version, Consumer<String> logger) throws Exception {
		JsonArray builds = getJsonArray(API_BASE + "/versions/" + version + "/builds");
		JsonObject pick = null;
		// First STABLE build listed.
		for (JsonElement el : builds) {
			JsonObject b = el.getAsJsonObject();
			if ("STABLE".equals(b.get("channel").getAsString())) {
				pick = b;
				break;
			}
		}
		// Fall back to the first build of any channel if no STABLE exists yet.
		if (pick == null && builds.size() > 0) {
			pick = builds.get(0).getAsJsonObject();
			logger.accept("[WARN] Paper " + version + " has no STABLE build yet — using the newest "
					+ pick.get("channel").getAsString() + " build instead.");
		}
		if (pick == null) {
			logger.accept("[ERROR] No builds found for Paper version " + version + " (typo, or not released yet?)");
			return null;
		}
		// A build without "downloads.server:default", or without its id, url, name or sha256
		// fields, throws here, and the caller handles that as a resolve failure.
		JsonObject dl = pick.getAsJsonObject("downloads").getAsJsonObject("server:default");
		return new Resolved(
				version,
				pick.get("id").getAsInt(),
				dl.get("url").getAsString(),
				dl.get("name").getAsString(),
				dl.getAsJsonObject("checksums").get("sha256").getAsString()
		);
	}

	// ---- last-known-good fallback ----

	private String lastKnownKey(String pinnedVersion) {
		// The key is built from the raw pinned value: null or " " becomes "latest", " 1.21.4 "
		// becomes "1.21.4", and "LATEST" becomes "latest", which shares the unpinned entry.
		return (pinnedVersion == null || pinnedVersion.isBlank()) ? "latest" : pinnedVersion.trim().toLowerCase();
	}

	private void rememberLastKnown(String pinnedVersion, File jarFile) {
		File marker = new File(cacheDir, "last-known.properties");
		Properties props = new Properties();
		try {
			// The file is read before it is rewritten so that entries stored under other keys are
			// kept.
			if (marker.exists()) {
				try (InputStream in = new FileInputStream(marker)) { props.load(in); }
			}
			props.setProperty(lastKnownKey(pinnedVersion), jarFile.getName());
			try (OutputStream out = new FileOutputStream(marker)) {
				props.store(out, "PteroWrapper Paper downloader — last successfully resolved jar per pinned-version key");
			}
		} catch (IOException ignored) {
			// Non-fatal — this map only matters for the fallback path, never the happy path.
		}
	}

	private File fallbackToLastKnown(String pinnedVersion, Consumer<String> logger) {
		File marker = new File(cacheDir, "last-known.properties");
		// The method returns null when there is no map, no entry for this key, or the remembered
		// jar no longer exists.
		if (!marker.exists()) return null;
		try {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(marker)) { props.load(in); }
			String name = props.getProperty(lastKnownKey(pinnedVersion));
			if (name == null) return null;
			File f = new File(cacheDir, name);
			if (!f.exists()) return null;
			logger.accept("[WARN] Falling back to last known good Paper jar: " + name);
			return f;
		} catch (IOException e) {
			return null;
		}
	}

	// ---- HTTP helpers ----

	private JsonObject getJson(String url) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(15))
				.header("Accept", "application/json")
				.GET()
				.build();
		HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
		// Only status 200 counts as success. Redirects and other 2xx codes are reported as errors.
		if (resp.statusCode() != 200) {
			throw new IOException("HTTP " + resp.statusCode() + " from " + url);
		}
		return JsonParser.parseString(resp.body()).getAsJsonObject();
	}

	private JsonArray getJsonArray(String url) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(15))
				.header("Accept", "application/json")
				.GET()
				.build();
		HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != 200) {
			throw new IOException("HTTP " + resp.statusCode() + " from " + url);
		}
		return JsonParser.parseString(resp.body()).getAsJsonArray();
	}

	private void downloadTo(String url, File dest) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofMinutes(5))
				.GET()
				.build();
		HttpResponse<InputStream> resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
		if (resp.statusCode() != 200) {
			// The unread body is closed so the connection is released before the exception is
			// thrown.
			resp.body().close();
			throw new IOException("HTTP " + resp.statusCode() + " downloading " + url);
		}
		try (InputStream in = resp.body(); OutputStream out = new FileOutputStream(dest)) {
			in.transferTo(out);
		}
	}

	private String sha256(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) != -1) {
				digest.update(buf, 0, n);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Each byte becomes two lowercase hex digits, so a SHA-256 digest gives a 64-character
			// string.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
