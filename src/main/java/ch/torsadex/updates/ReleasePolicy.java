/*
 * Accepts a manifest only with the expected package, a version code strictly above the current
 * one, a positive size, a 64-digit lowercase hex SHA-256 and a URL under the server's prefix.
 */
package ch.torsadex.updates;

/**
 * The rules a release manifest must meet before anything of it is stored.
 */
final class ReleasePolicy {
	static boolean valid(final String packageName, final long current, final long code, final long bytes, final String sha256, final String url) {
		// The APK is read only from the update server's own host, as open() follows no redirect.
		return "org.octapop.test".equals(packageName) && code > current && bytes > 0 && sha256.matches("[0-9a-f]{64}") && url.startsWith("https://updates.example/");
	}

	private ReleasePolicy() {
	}
}
