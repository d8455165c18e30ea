/*
 * Test helpers. run drives the pending update job the way JobScheduler would and waits for its
 * worker thread. release, publish and sha256 lay out the folder UpdateServer serves: a release.apk
 * and a latest.json manifest whose fields pass ReleasePolicy.
 */
package ch.torsadex.updates;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.robolectric.Robolectric;

final class Host {
	/** Runs the pending update job as JobScheduler would, to its end. */
	static UpdateJob run(final Context context) throws InterruptedException {
		// 749 is the id the update job is scheduled under; UpdatesTest reads the same id.
		final JobInfo info = shadowOf(context.getSystemService(JobScheduler.class)).getPendingJob(749);
		final UpdateJob job = Robolectric.setupService(UpdateJob.class);

		// JobParameters is built by hand from the pending job's id and extras, so onStartJob sees
		// its download and manual flags. join waits until perform and jobFinished have both ended.
		job.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0, false, false, false, null, null, null));
		job.worker.join();

		return job;
	}

	static JSONObject release(final File folder, final long code, final byte[] apk) throws Exception {
		Files.write(new File(folder, "release.apk").toPath(), apk);

		// apkBytes and sha256 come from the same bytes that are written to release.apk, so an
		// unchanged manifest always matches the served file.
		return new JSONObject().put("packageName", "org.octapop.test").put("versionCode", code).put("versionName", "1." + code).put("apkUrl", "https://updates.example/release.apk").put("apkBytes", apk.length).put("sha256", sha256(apk)).put("signingCertificateSha256", "e0e3daaaac8af1a258abaf34dd90b16bb28b0bdfdd0f7b9361e7c2c5efe0e624");
	}

	static void publish(final File folder, final JSONObject manifest) throws Exception {
		Files.write(new File(folder, "latest.json").toPath(), manifest.toString().getBytes(UTF_8));
	}

	static String sha256(final byte[] data) throws Exception {
		// Signum 1 keeps the digest positive, and %064x pads leading zeros, giving the 64
		// lowercase hex digits that ReleasePolicy demands.
		return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
	}

	private Host() {
	}
}
