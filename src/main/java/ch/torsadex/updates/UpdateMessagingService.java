/*
 * Each push records its arrival time whether updates are on or not; only when they are on does it
 * notify the user and schedule an automatic download job.
 */
package ch.torsadex.updates;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push that tells of a new release on the topic UpdateCore subscribes to.
 */
public final class UpdateMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(final RemoteMessage message) {
		UpdateCore.prefs(this).edit().putLong("last_push", System.currentTimeMillis()).apply();

		if (UpdateCore.enabled(this)) {
			UpdateCore.notifyUser(this, false);
			UpdateCore.schedule(this, true, false);
		}
	}
}
