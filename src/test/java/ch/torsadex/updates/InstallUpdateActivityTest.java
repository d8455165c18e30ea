/*
 * Tests both roles of InstallUpdateActivity under Robolectric. A ready file whose hash no longer
 * matches must be refused before any install session opens. A real install must commit exactly one
 * session, and its reply, fed back in, must open the confirmation.
 */
package ch.torsadex.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallUpdateActivityTest {
	private final Application context = RuntimeEnvironment.getApplication();

	private final PackageInstaller installer = context.getPackageManager().getPackageInstaller();

	@Test
	public void changedReadyFileIsRejectedAndNotInstalled() throws Exception {
		final File updates = new File(context.getFilesDir(), "updates");

		updates.mkdirs();
		Files.write(new File(updates, "release-2.apk").toPath(), new byte[] { 1, 2, 3 });
		// The file holds the bytes 1, 2, 3, but the recorded hash is that of 1, 2, 4. Name, code
		// and size all match, so only the hash check can fail.
		UpdateCore.prefs(context).edit().putString("ready_file", "release-2.apk").putLong("ready_code", 2).putLong("ready_bytes", 3).putString("ready_hash", Host.sha256(new byte[] { 1, 2, 4 })).commit();

		// create runs onCreate, which must finish even on rejection. An empty session list proves
		// that install never began.
		assertTrue(Robolectric.buildActivity(InstallUpdateActivity.class).create().get().isFinishing());
		assertEquals("rejected", UpdateCore.prefs(context).getString("state", ""));
		assertTrue(installer.getAllSessions().isEmpty());
	}

	@Test
	public void installStepCommitsASessionAndTheAnswerStartsTheConfirmation() throws Exception {
		final File apk = File.createTempFile("release", ".apk");

		Files.write(apk.toPath(), new byte[100000]);
		// install is called directly, skipping verifiedReady, because the temp file has no ready
		// record. Its 100000 bytes take two passes of the 65536-byte buffer.
		Robolectric.buildActivity(InstallUpdateActivity.class).get().install(apk);
		assertEquals(1, installer.getAllSessions().size());

		final Intent answer = shadowOf(context).getNextStartedActivity();
		final Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");

		assertEquals(InstallUpdateActivity.class.getName(), answer.getComponent().getClassName());
		// The commit's PendingIntent shows up as the next started activity, and adding the status
		// and confirmation extras imitates the installer's reply.
		answer.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm);
		Robolectric.buildActivity(InstallUpdateActivity.class, answer).create();
		assertEquals(confirm.getAction(), shadowOf(context).getNextStartedActivity().getAction());
	}
}
