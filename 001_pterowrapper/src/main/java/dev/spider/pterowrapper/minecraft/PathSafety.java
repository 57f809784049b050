package dev.spider.pterowrapper.minecraft;

import java.io.File;
import java.io.IOException;

/**
 * Keeps user-supplied relative paths from escaping the base directory they're
 * supposed to stay inside — without this, a crafted name like "../../../etc/passwd"
 * could point at files well outside the intended folder.
 */
public final class PathSafety {

	private PathSafety() {}

	/**
	 * Resolves relativePath against baseDir, guaranteeing the result is baseDir itself
	 * or a strict child of it. Throws SecurityException (with a safe, generic message
	 * — the attempted path itself is never echoed back) if the path tries to escape.
	 */
	public static File resolve(File baseDir, String relativePath) {
		// A null path resolves to baseDir itself.
		if (relativePath == null) relativePath = "";
		// normalize() collapses ".." segments. For example, with base "/srv/a", "../b" becomes
		// "/srv/b", which the check below rejects.
		File target = new File(baseDir, relativePath).toPath().normalize().toFile();
		try {
			String baseCanon = baseDir.getCanonicalPath();
			String targetCanon = target.getCanonicalPath();
			// Canonical paths also resolve symlinks. The added separator keeps a sibling such as
			// "/srv/a2" from passing as if it were inside "/srv/a".
			if (!targetCanon.equals(baseCanon) && !targetCanon.startsWith(baseCanon + File.separator)) {
				throw new SecurityException("That path is outside this server's directory.");
			}
			// The method returns the normalized path, not the canonical one, so a symlink inside
			// baseDir stays as written.
			return target;
		} catch (IOException e) {
			throw new SecurityException("Could not resolve path.");
		}
	}
}
