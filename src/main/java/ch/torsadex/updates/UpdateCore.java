/*
 * Checks a remote release manifest, downloads a newer APK into private storage, verifies it and
 * offers it for install, keeping all progress in one shared preferences file. schedule enqueues an
 * UpdateJob with download and manual flags in its extras. perform does the check, download, hash
 * and package checks, then records ready_file, ready_hash, ready_bytes and ready_code before
 * notifying. A static busy flag lets only one perform run at a time, and the static connection
 * field lets interrupt or cancel disconnect a request from another thread. readyFile and
 * verifiedReady reread those preferences to find and recheck the staged APK, and onLaunch clears
 * them once the installed version code has caught up.
 */
package ch.torsadex.updates;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.PersistableBundle;

import com.godot.game.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class UpdateCore {
	private static final String CHANNEL = "torsadex_updates";

	/**
	 * Fixed job id, so scheduling again replaces any pending update job instead of adding a second
	 * one, and cancel removes it by the same id.
	 */
	private static final int JOB = 749;

	/**
	 * One notification id for both notice kinds, so a ready notice replaces an available one and
	 * onLaunch or cancel clears either.
	 */
	private static final int NOTICE = 750;

	/**
	 * Lets only one perform through via compareAndSet; perform's finally block resets it even
	 * after an exception.
	 */
	private static final AtomicBoolean busy = new AtomicBoolean();

	/**
	 * Set by open before the response code is read and cleared after each transfer; interrupt
	 * reads it from another thread, hence volatile.
	 */
	private static volatile HttpURLConnection connection;

	/**
	 * Reset at the start of each perform and set by interrupt, so the generic exception handler
	 * can tell a user cancel from a network failure.
	 */
	private static volatile boolean cancelled;

	static SharedPreferences prefs(final Context context) {
		return context.getSharedPreferences("torsadex_updates", Context.MODE_PRIVATE);
	}

	static boolean enabled(final Context context) {
		return prefs(context).getBoolean("enabled", false);
	}

	/**
	 * Returns Long.MAX_VALUE when the own package cannot be found, so no remote code counts as
	 * newer and nothing is offered.
	 */
	static long current(final Context context) {
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			// getLongVersionCode exists from API 28; older releases only have the int versionCode.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
		} catch (final PackageManager.NameNotFoundException ignored) {
			return Long.MAX_VALUE;
		}
	}

	static void ensureChannel(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Torsadex Updates", NotificationManager.IMPORTANCE_DEFAULT));
	}

	static void subscribe(final Context context) {
		final FirebaseMessaging messaging = FirebaseMessaging.getInstance();

		messaging.setAutoInitEnabled(true);
		// Records the subscribe outcome as push_status ready or retry; until the callback arrives,
		// status reports off.
		messaging.subscribeToTopic("playtest").addOnCompleteListener(task -> prefs(context).edit().putString("push_status", task.isSuccessful() ? "ready" : "retry").apply());
	}

	static void state(final Context context, final String state) {
		prefs(context).edit().putString("state", state).apply();
	}

	/**
	 * Manual requests bypass the enabled switch; automatic ones are dropped while updates are off.
	 */
	static void schedule(final Context context, final boolean download, final boolean manual) {
		if (!manual && !enabled(context))
			return;

		final PersistableBundle extras = new PersistableBundle();

		extras.putBoolean("download", download);
		extras.putBoolean("manual", manual);

		// Only downloads honour wifi_only, which defaults to true; a check-only job runs on any
		// network. Example: download true with wifi_only unset gives NETWORK_TYPE_UNMETERED and
		// state waiting_wifi.
		final boolean wait = download && prefs(context).getBoolean("wifi_only", true);
		final JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, UpdateJob.class)).setRequiredNetworkType(wait ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(1000).setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).setExtras(extras).build();

		// A refused schedule call leaves state retry.
		state(context, context.getSystemService(JobScheduler.class).schedule(job) == JobScheduler.RESULT_SUCCESS ? (wait ? "waiting_wifi" : "waiting_network") : "retry");
	}

	static void interrupt() {
		// Reads the volatile field once, so a concurrent clear to null between the check and the
		// use cannot cause a null dereference.
		final HttpURLConnection current = connection;

		if (current != null) {
			// perform counts the disconnect's plain I/O error as cancelled.
			cancelled = true;
			// Disconnect runs on its own thread so the caller does not wait for it; the blocked
			// read in perform then fails with an I/O error.
			new Thread(current::disconnect, "TorsadexUpdateCancel").start();
		}
	}

	static void onLaunch(final Context context) {
		final SharedPreferences values = prefs(context);
		final long installed = current(context);

		// Runs only when the staged build is no newer than the installed one. Without a
		// ready_code, the Long.MAX_VALUE default skips this unless the version lookup failed.
		// Example: ready_code 42 with 42 installed triggers cleanup.
		if (values.getLong("ready_code", Long.MAX_VALUE) <= installed) {
			final String name = values.getString("ready_file", "");

			// The name pattern confines the delete to a release file in the updates directory; any
			// other stored value leaves the disk untouched.
			if (name.matches("release-[0-9]+\\.apk"))
				new File(new File(context.getFilesDir(), "updates"), name).delete();

			final SharedPreferences.Editor editor = values.edit().remove("ready_file").remove("ready_hash").remove("ready_bytes").remove("ready_code");

			// The announced version is cleared only when it too is installed, so a newer available
			// code survives and status keeps reporting it.
			if (values.getLong("available_code", 0) <= installed) {
				editor.remove("available_code").remove("version");

				// Only ready or available states are reset; states such as downloading or retry
				// are left as they are.
				if ("ready".equals(values.getString("state", "")) || "available".equals(values.getString("state", "")))
					editor.putString("state", enabled(context) ? "current" : "off");
			}

			editor.apply();
			context.getSystemService(NotificationManager.class).cancel(NOTICE);
		}
	}

	/**
	 * Removes the pending job, aborts a running transfer and clears the notice; stored preferences
	 * and the enabled switch stay unchanged.
	 */
	static void cancel(final Context context) {
		context.getSystemService(JobScheduler.class).cancel(JOB);
		interrupt();
		context.getSystemService(NotificationManager.class).cancel(NOTICE);
	}

	/**
	 * Builds a JSON snapshot in which available and ready are recomputed against the installed
	 * code on each call; if a put throws, the fields added so far are returned.
	 */
	static String status(final Context context) {
		final SharedPreferences values = prefs(context);
		final JSONObject status = new JSONObject();

		try {
			status.put("enabled", enabled(context));
			status.put("wifi_only", values.getBoolean("wifi_only", true));
			status.put("state", values.getString("state", "off"));
			status.put("push", values.getString("push_status", "off"));
			status.put("version", values.getString("version", ""));
			status.put("progress", values.getInt("progress", 0));
			status.put("available", values.getLong("available_code", 0) > current(context));
			status.put("ready", readyFile(context) != null);
			status.put("last_push", values.getLong("last_push", 0));
			// True below Android 13, where notifications need no runtime permission.
			status.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
		} catch (final Exception ignored) {
		}

		return status.toString();
	}

	/**
	 * Publishes the connection before connecting, so interrupt can also abort the connect and
	 * header phase. Redirects are not followed, so a 3xx fails like every other non-200 status.
	 */
	private static HttpURLConnection open(final String address) throws IOException {
		final HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();

		connection = http;
		http.setConnectTimeout(10000);
		http.setReadTimeout(20000);
		http.setInstanceFollowRedirects(false);
		http.setUseCaches(false);
		http.setRequestProperty("User-Agent", "Torsadex-Updates/1");

		if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
			http.disconnect();

			throw new IOException("HTTP status");
		}

		return http;
	}

	private static JSONObject manifest() throws Exception {
		final HttpURLConnection http = open("https://updates.example/latest.json");

		try (InputStream input = http.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			final byte[] buffer = new byte[4096];
			int count;

			while ((count = input.read(buffer)) != -1) {
				// Checked before writing, so a read that would push the body past 65536 bytes
				// throws, while exactly 65536 is accepted; perform records this as rejected.
				if (output.size() + count > 65536)
					throw new SecurityException("Manifest too large");

				output.write(buffer, 0, count);
			}

			return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
		} finally {
			http.disconnect();
			connection = null;
		}
	}

	/**
	 * Returns true when another run is active or the attempt ended in a cancel or I/O failure, and
	 * false for settled outcomes: disabled, current, available, ready, rejected or out of storage.
	 */
	static boolean perform(final Context context, final boolean download, final boolean manual) {
		if (!manual && !enabled(context))
			return false;
		// A concurrent call returns true without touching state and leaves the running attempt to
		// finish.
		if (!busy.compareAndSet(false, true))
			return true;

		File temporary = null;

		try {
			cancelled = false;
			state(context, "checking");
			final JSONObject release = manifest();
			final long code = release.getLong("versionCode");

			if (code <= current(context)) {
				state(context, "current");

				return false;
			}

			final String url = release.getString("apkUrl");
			final String sha256 = release.getString("sha256");
			final long bytes = release.getLong("apkBytes");

			// Beyond ReleasePolicy's field checks, the manifest's signer fingerprint must equal
			// the fixed constant; any failure ends as state rejected.
			if (!ReleasePolicy.valid(release.getString("packageName"), current(context), code, bytes, sha256, url) || !"e0e7554ad9f6277fbdf79557db5cb551d50d470168a421c278c36b1a62f53a5f".equals(release.getString("signingCertificateSha256")))
				throw new SecurityException("Release rejected");

			prefs(context).edit().putString("version", release.getString("versionName")).putLong("available_code", code).apply();

			// A staged APK for exactly this code skips the download and only re-announces it.
			final File existing = readyFile(context);

			if (existing != null && prefs(context).getLong("ready_code", 0) == code) {
				state(context, "ready");
				notifyUser(context, true);

				return false;
			}

			if (!download) {
				state(context, "available");

				return false;
			}

			// Rechecked after the manifest request, so an automatic run stops if updates were
			// switched off meanwhile.
			if (!manual && !enabled(context))
				return false;

			final File directory = new File(context.getFilesDir(), "updates");

			if (!directory.isDirectory() && !directory.mkdirs())
				throw new IOException("Storage unavailable");
			// Needs the APK size plus 5 MiB of headroom; for example, a 40 MiB release needs 45
			// MiB free, otherwise state becomes storage.
			if (directory.getUsableSpace() < bytes + 5 * 1024 * 1024) {
				state(context, "storage");

				return false;
			}

			// Deletes every earlier staged or partial release, so only one download lives here;
			// listFiles can return null, hence the empty-array fallback.
			for (final File stale : directory.listFiles() == null ? new File[0] : directory.listFiles())
				if (stale.getName().matches("release-[0-9]+\\.apk(\\.part)?"))
					stale.delete();

			// Data goes to a .part file that the ready pattern in readyFile never matches; only a
			// verified file is renamed to the final name.
			temporary = new File(directory, "release-" + code + ".apk.part");
			final File output = new File(directory, "release-" + code + ".apk");

			state(context, "downloading");
			final HttpURLConnection http = open(url);
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			long received = 0;

			try (InputStream input = http.getInputStream(); FileOutputStream file = new FileOutputStream(temporary)) {
				final byte[] buffer = new byte[65536];
				int count;
				// Starting at -5 makes the first chunk always persist progress, since -5 / 5 is -1
				// and no percent is negative.
				int reported = -5;

				while ((count = input.read(buffer)) != -1) {
					// Checked per chunk, so disabling updates during an automatic download aborts
					// it as a cancel rather than a failure.
					if (Thread.currentThread().isInterrupted() || (!manual && !enabled(context)))
						throw new InterruptedIOException();

					received += count;

					// Stops as soon as the stream exceeds the announced size instead of filling
					// storage.
					if (received > bytes)
						throw new SecurityException("Size mismatch");

					digest.update(buffer, 0, count);
					file.write(buffer, 0, count);

					// Example: 31457280 of 62914560 bytes gives 50; 50 / 5 is 10 and 45 / 5 is 9,
					// so this value is saved.
					final int percent = (int) (received * 100 / bytes);

					// Persist progress only in 5% steps
					if (percent / 5 != reported / 5) {
						prefs(context).edit().putInt("progress", percent).apply();
						reported = percent;
					}
				}

				// Forces the data to disk before the hash check and rename, so a committed APK is
				// fully written.
				file.getFD().sync();
			} finally {
				http.disconnect();
				connection = null;
			}

			// Needs both the exact length and the SHA-256 to match; hex emits lowercase, so the
			// manifest value must be lowercase to compare equal.
			if (received != bytes || !sha256.equals(hex(digest.digest())))
				throw new SecurityException("Integrity mismatch");

			state(context, "verifying");
			verifyPackage(context, temporary, code);

			if (!temporary.renameTo(output))
				throw new IOException("Storage commit failed");

			// commit writes synchronously, so the ready record is stored before the user is
			// notified.
			prefs(context).edit().putString("ready_file", output.getName()).putString("ready_hash", sha256).putLong("ready_bytes", bytes).putLong("ready_code", code).putString("state", "ready").putInt("progress", 100).commit();
			notifyUser(context, true);

			return false;
		} catch (final SecurityException ignored) {
			// Returns false, so a rejected release is not reported as retryable.
			state(context, "rejected");

			return false;
		} catch (final InterruptedIOException ignored) {
			state(context, enabled(context) ? "waiting_network" : "off");

			return true;
		} catch (final Exception ignored) {
			// cancelled separates a disconnect from interrupt, which waits or turns off, from
			// other failures, which become retry.
			state(context, cancelled ? (enabled(context) ? "waiting_network" : "off") : "retry");

			return true;
		} finally {
			// Removes any leftover .part file; after a successful rename it no longer exists and
			// the delete does nothing.
			if (temporary != null)
				temporary.delete();
			busy.set(false);
		}
	}

	private static String hex(final byte[] bytes) {
		final StringBuilder builder = new StringBuilder();

		// Masking with 0xff stops sign extension, so byte -1 prints as ff; each byte always yields
		// two lowercase digits.
		for (final byte value : bytes)
			builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));

		return builder.toString();
	}

	/**
	 * Reads the archive's manifest and signer without installing it, and requires the expected
	 * package name, a version equal to code and above the installed one, and exactly one signer
	 * whose certificate SHA-256 equals the fixed fingerprint.
	 */
	private static void verifyPackage(final Context context, final File apk, final long code) throws Exception {
		final PackageManager manager = context.getPackageManager();
		final PackageInfo info = manager.getPackageArchiveInfo(apk.getAbsolutePath(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
		final long actual = info == null ? -1 : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);

		if (info == null || !"org.octapop.test".equals(info.packageName) || actual != code || actual <= current(context))
			throw new SecurityException("Wrong package");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo == null)
			throw new SecurityException("Unsigned package");

		// From API 28 the signers come from signingInfo, which was checked for null just above;
		// older releases use the signatures array.
		final Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures;

		if (signatures == null || signatures.length != 1 || !"e0e7554ad9f6277fbdf79557db5cb551d50d470168a421c278c36b1a62f53a5f".equals(hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))))
			throw new SecurityException("Wrong signer");
	}

	/**
	 * A cheap check without hashing: name pattern, a code above the installed one, and a file size
	 * equal to ready_bytes; otherwise null.
	 */
	static File readyFile(final Context context) {
		final SharedPreferences values = prefs(context);
		final String name = values.getString("ready_file", "");

		if (!name.matches("release-[0-9]+\\.apk") || values.getLong("ready_code", 0) <= current(context))
			return null;

		final File file = new File(new File(context.getFilesDir(), "updates"), name);

		return file.isFile() && file.length() == values.getLong("ready_bytes", 0) ? file : null;
	}

	/**
	 * Full recheck before install: re-hashes the staged file and repeats the package checks,
	 * throwing SecurityException on any mismatch.
	 */
	static File verifiedReady(final Context context) throws Exception {
		final File file = readyFile(context);

		if (file == null)
			throw new SecurityException("No verified update");

		final MessageDigest digest = MessageDigest.getInstance("SHA-256");

		try (InputStream input = new FileInputStream(file)) {
			final byte[] buffer = new byte[65536];
			int count;

			while ((count = input.read(buffer)) != -1)
				digest.update(buffer, 0, count);
		}

		// Compares against the hash stored at download time, so a file changed on disk after
		// download is caught even when its size is unchanged.
		if (!prefs(context).getString("ready_hash", "").equals(hex(digest.digest())))
			throw new SecurityException("Changed file");

		verifyPackage(context, file, prefs(context).getLong("ready_code", 0));

		return file;
	}

	static void notifyUser(final Context context, final boolean ready) {
		ensureChannel(context);

		// On Android 13 and later nothing is posted without the permission, although the channel
		// has already been created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			return;

		final Intent intent = ready ? new Intent(context, InstallUpdateActivity.class) : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Distinct request codes 1 and 2 keep the install and launch PendingIntents separate, so
		// FLAG_UPDATE_CURRENT on one cannot replace the other.
		final PendingIntent action = PendingIntent.getActivity(context, ready ? 1 : 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);

		builder.setSmallIcon(R.drawable.ic_update).setContentTitle(ready ? "Torsadex Update bereit" : "Neues Torsadex Update").setContentText(ready ? "Zum Installieren antippen." : "Wird entsprechend deiner WLAN-Einstellung geladen.").setContentIntent(action).setAutoCancel(true);
		context.getSystemService(NotificationManager.class).notify(NOTICE, builder.build());
	}

	private UpdateCore() {
	}
}
