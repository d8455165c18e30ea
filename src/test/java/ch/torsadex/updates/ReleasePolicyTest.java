/*
 * Checks ReleasePolicy.valid with one passing case, then changes one argument at a time, so each
 * false shows a single rule at work.
 */
package ch.torsadex.updates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReleasePolicyTest {
	private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

	private static final String URL = "https://updates.example/release-2.apk";

	@Test
	public void acceptsOnlyANewerSizedHashedReleaseFromTheServer() {
		assertTrue(ReleasePolicy.valid("org.octapop.test", 1, 2, 10, HASH, URL));
		assertFalse(ReleasePolicy.valid("org.other.game", 1, 2, 10, HASH, URL));
		// Equal codes fail, because the release must be strictly newer.
		assertFalse(ReleasePolicy.valid("org.octapop.test", 2, 2, 10, HASH, URL));
		assertFalse(ReleasePolicy.valid("org.octapop.test", 1, 2, 0, HASH, URL));
		// Uppercase hex fails, because only lowercase digits match.
		assertFalse(ReleasePolicy.valid("org.octapop.test", 1, 2, 10, HASH.toUpperCase(), URL));
		assertFalse(ReleasePolicy.valid("org.octapop.test", 1, 2, 10, HASH, "http://updates.example/release-2.apk"));
		// A host that merely begins with the server's name fails, because the accepted prefix ends
		// in a slash.
		assertFalse(ReleasePolicy.valid("org.octapop.test", 1, 2, 10, HASH, "https://updates.example.evil/release-2.apk"));
	}
}
