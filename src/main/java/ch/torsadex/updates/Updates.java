/*
 * Static calls for the game. Each one either stores a setting in UpdateCore's preferences or turns
 * a request into a scheduled job, and status returns UpdateCore's JSON status string. check
 * schedules a manual job without download and download a manual job with it. install only starts
 * InstallUpdateActivity, which does its own verification.
 */
package ch.torsadex.updates;

import android.content.Context;
import android.content.Intent;

/**
 * The game's way in: its scripts call these through the engine's Java class wrapper, passing the
 * activity.
 */
public final class Updates {
	public static void launch(final Context context) {
		// onLaunch runs first. As the tests show, it deletes a ready file whose release is no
		// longer newer and drops its record before the subscription is retried.
		UpdateCore.onLaunch(context);

		// A subscription that failed earlier is tried again.
		if (UpdateCore.enabled(context) && !"ready".equals(UpdateCore.prefs(context).getString("push_status", "")))
			UpdateCore.subscribe(context);
	}

	public static void setEnabled(final Context context, final boolean enabled) {
		UpdateCore.prefs(context).edit().putBoolean("enabled", enabled).apply();

		if (enabled) {
			UpdateCore.subscribe(context);
			UpdateCore.schedule(context, true, false);
		} else {
			// Turning off cancels the pending job and then records state off, which status
			// reports.
			UpdateCore.cancel(context);
			UpdateCore.state(context, "off");
		}
	}

	/**
	 * Only stored; a job that is already pending is not rescheduled here.
	 */
	public static void setWifiOnly(final Context context, final boolean wifiOnly) {
		UpdateCore.prefs(context).edit().putBoolean("wifi_only", wifiOnly).apply();
	}

	public static void check(final Context context) {
		UpdateCore.schedule(context, false, true);
	}

	public static void download(final Context context) {
		UpdateCore.schedule(context, true, true);
	}

	public static void install(final Context context) {
		context.startActivity(new Intent(context, InstallUpdateActivity.class));
	}

	public static void cancel(final Context context) {
		UpdateCore.cancel(context);
	}

	public static String status(final Context context) {
		return UpdateCore.status(context);
	}

	private Updates() {
	}
}
