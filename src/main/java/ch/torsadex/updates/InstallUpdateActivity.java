/*
 * Plays two roles in one activity and finishes at once in both. Started plainly, it copies the
 * file UpdateCore.verifiedReady returns into a new PackageInstaller session and commits it with a
 * PendingIntent aimed back at itself. Started again by the installer, it reads the status extra
 * and, when the user must confirm, launches the installer's own confirmation intent.
 */
package ch.torsadex.updates;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * No screen: hands the verified ready release to PackageInstaller, whose answer comes back here.
 */
public final class InstallUpdateActivity extends Activity {
	@Override
	protected void onCreate(final Bundle state) {
		super.onCreate(state);
		final Intent intent = getIntent();

		// The status extra marks the installer's reply. Any status other than pending user action,
		// success and failure included, ends with finish and nothing else.
		if (intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
			if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION)
				startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
		} else {
			try {
				// A ready file that no longer matches its record raises SecurityException and is
				// recorded as rejected, as the tests show. Any other failure, such as an I/O
				// error, leaves state retry.
				install(UpdateCore.verifiedReady(this));
			} catch (final SecurityException ignored) {
				UpdateCore.state(this, "rejected");
			} catch (final Exception ignored) {
				UpdateCore.state(this, "retry");
			}
		}

		finish();
	}

	// Only for a file that verifiedReady returned.
	void install(final File apk) throws IOException {
		final PackageInstaller installer = getPackageManager().getPackageInstaller();
		final int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));

		try (PackageInstaller.Session session = installer.openSession(id)) {
			// The declared length is the file's size, and fsync flushes the written bytes to the
			// session before it is committed.
			try (InputStream input = new FileInputStream(apk); OutputStream output = session.openWrite("release.apk", 0, apk.length())) {
				final byte[] buffer = new byte[65536];
				int count;

				while ((count = input.read(buffer)) != -1)
					output.write(buffer, 0, count);
				session.fsync(output);
			}

			// Mutable, so that the installer can add its status to the intent.
			session.commit(PendingIntent.getActivity(this, 3, new Intent(this, InstallUpdateActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
		}
	}
}
