/*
 * Runs UpdateCore.perform end to end through Host.run and reads the state it leaves in the
 * preferences. Check jobs face a server that is absent, hung or publishing bad manifests. Download
 * jobs must reject a wrong size, a wrong hash, an oversized manifest or a foreign signer, and must
 * end ready on a matching ready file.
 */
package ch.torsadex.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
	@Rule
	public final TemporaryFolder served = new TemporaryFolder();

	private final Application context = RuntimeEnvironment.getApplication();

	private final SharedPreferences prefs = UpdateCore.prefs(context);

	private final File updates = new File(context.getFilesDir(), "updates");

	/**
	 * Every release in these tests is these 150000 zero bytes, so each manifest's size and hash
	 * describe the served file.
	 */
	private final byte[] apk = new byte[150000];

	/**
	 * Publishes the manifest as latest.json, schedules a manual job with the given download flag,
	 * runs it to the end and returns the state it left.
	 */
	private String run(final JSONObject manifest, final boolean download) throws Exception {
		Host.publish(served.getRoot(), manifest);
		UpdateCore.schedule(context, download, true);
		Host.run(context);

		return prefs.getString("state", "");
	}

	private JSONObject release(final long code) throws Exception {
		return Host.release(served.getRoot(), code, apk);
	}

	@Test
	public void checkJobReadsTheManifestAndRetriesWhileTheServerIsDown() throws Exception {
		// With no UpdateServer running, nothing listens, so the check fails, asks to be
		// rescheduled and leaves state retry.
		UpdateCore.schedule(context, false, true);
		final UpdateJob job = Host.run(context);

		assertEquals("retry", prefs.getString("state", ""));
		assertTrue(shadowOf(job).getIsJobFinished() && shadowOf(job).getIsRescheduleNeeded());

		// This socket accepts a connection but never answers. The accepting thread calls
		// UpdateCore.interrupt and then blocks on a read, and the job must end with state off.
		try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket held = silent.accept()) {
					UpdateCore.interrupt();
					held.getInputStream().read();
				} catch (final IOException ignored) {
				}
			}).start();
			UpdateCore.schedule(context, false, true);
			Host.run(context);
		}

		assertEquals("off", prefs.getString("state", ""));

		try (UpdateServer server = new UpdateServer(served.getRoot())) {
			// Code 1 is not above the installed code, so the check ends current.
			assertEquals("current", run(release(1), false));
			// A foreign host and a signer digest other than the expected one each reject the
			// manifest, and neither stores a version.
			assertEquals("rejected", run(release(2).put("apkUrl", "https://elsewhere.example/release.apk"), false));
			assertEquals("rejected", run(release(2).put("signingCertificateSha256", Host.sha256(apk)), false));
			assertFalse(prefs.contains("version"));
			// Only the valid manifest stores version 1.2 and reports available; a check without
			// download never creates the updates folder.
			assertEquals("available", run(release(2), false));
		}

		assertEquals("1.2", prefs.getString("version", ""));
		assertTrue(new JSONObject(UpdateCore.status(context)).getBoolean("available"));
		assertFalse(updates.exists());
	}

	@Test
	public void downloadJobChecksTheFileThenRefusesAForeignSigner() throws Exception {
		// The shadow package manager reports this info for the partial file release-2.apk.part.
		// Its signer's certificate is the bytes 1, 2, 3, which do not match, so verification fails
		// after the download.
		final PackageInfo info = new PackageInfo();

		info.packageName = "org.octapop.test";
		info.setLongVersionCode(2);
		info.signingInfo = new SigningInfo();
		shadowOf(info.signingInfo).setSignatures(new Signature[] { new Signature(new byte[] { 1, 2, 3 }) });
		shadowOf(context.getPackageManager()).setPackageArchiveInfo(new File(updates, "release-2.apk.part").getAbsolutePath(), info);

		try (UpdateServer server = new UpdateServer(served.getRoot())) {
			assertEquals("rejected", run(release(2), true));
		}

		// Progress reached 100, so the refusal came after the whole file was fetched, and neither
		// the partial nor the final file is left.
		assertEquals(100, prefs.getInt("progress", 0));
		assertEquals(0, updates.list().length);
	}

	@Test
	public void performRefusesSizeHashAndLargeManifest() throws Exception {
		try (UpdateServer server = new UpdateServer(served.getRoot())) {
			// The padding makes the manifest too large, so it is rejected before any version is
			// stored.
			assertEquals("rejected", run(release(2).put("padding", new String(new char[65536])), true));
			assertFalse(prefs.contains("version"));
			// A size one byte short, a size one byte long and the hash of other bytes each fail
			// against the served file, and none of them leaves a file behind.
			assertEquals("rejected", run(release(2).put("apkBytes", apk.length - 1), true));
			assertEquals("rejected", run(release(2).put("apkBytes", apk.length + 1), true));
			assertEquals("rejected", run(release(2).put("sha256", Host.sha256(new byte[1])), true));
		}

		assertEquals(0, updates.list().length);
	}

	@Test
	public void readyFileOfTheSameReleaseEndsReadyAndNotifies() throws Exception {
		// A ready file with the same code and size is already recorded. With notification
		// permission granted, the job must end ready and post notice 750, which opens
		// InstallUpdateActivity.
		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		updates.mkdirs();
		Files.write(new File(updates, "release-2.apk").toPath(), apk);
		prefs.edit().putString("ready_file", "release-2.apk").putLong("ready_code", 2).putLong("ready_bytes", apk.length).commit();

		try (UpdateServer server = new UpdateServer(served.getRoot())) {
			assertEquals("ready", run(release(2), true));
		}

		final Notification notice = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(750);

		assertEquals("Torsadex Update bereit", shadowOf(notice).getContentTitle());
		assertEquals(InstallUpdateActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
