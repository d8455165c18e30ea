/*
 * Tests the calls in Updates and the push service against Robolectric's JobScheduler and
 * NotificationManager, reading the extras and network type of pending job 749 and notification
 * 750. Firebase is set up before each test and cleared after it, since turning updates on
 * subscribes to the push topic.
 */
package ch.torsadex.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.godot.game.GodotApp;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	private final Application context = RuntimeEnvironment.getApplication();

	private final SharedPreferences prefs = UpdateCore.prefs(context);

	private final ShadowNotificationManager notices = shadowOf(context.getSystemService(NotificationManager.class));

	private JobInfo pending() {
		return shadowOf(context.getSystemService(JobScheduler.class)).getPendingJob(749);
	}

	@Before
	public void startFirebase() {
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "org.octapop.test.firebaseinitprovider");
	}

	@After
	public void clearFirebase() {
		// Clearing the instances lets the next test's setup start Firebase afresh.
		FirebaseApp.clearInstancesForTest();
	}

	@Test
	public void turningOnSchedulesTheDownloadAndOffCancelsIt() throws Exception {
		Updates.setEnabled(context, true);

		// Turning on schedules a download job, not just a check, and the status JSON reports
		// enabled.
		assertTrue(pending().getExtras().getBoolean("download"));
		assertTrue(new JSONObject(Updates.status(context)).getBoolean("enabled"));

		Updates.setEnabled(context, false);

		assertNull(pending());
		assertEquals("off", new JSONObject(Updates.status(context)).getString("state"));
	}

	@Test
	public void launchAfterTheReadyReleaseWasInstalledTidiesUp() throws Exception {
		final File ready = new File(context.getFilesDir(), "updates/release-1.apk");

		ready.getParentFile().mkdirs();
		ready.createNewFile();
		// The ready record's code 1 is not above the installed code, so launch must delete the
		// file and every ready key. Only enabled and state remain, and state becomes current.
		prefs.edit().putBoolean("enabled", true).putString("state", "ready").putString("ready_file", ready.getName()).putString("ready_hash", "00").putLong("ready_bytes", 0).putLong("ready_code", 1).commit();
		Updates.launch(context);

		assertFalse(ready.exists());
		assertEquals(Set.of("enabled", "state"), prefs.getAll().keySet());
		assertEquals("current", prefs.getString("state", ""));
	}

	@Test
	public void checkAndDownloadNowScheduleTheirJobsAndCancelRemovesThem() {
		// The permission lets notifyUser post, so the final check shows that cancel also removes
		// the notification.
		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		Updates.check(context);

		assertFalse(pending().getExtras().getBoolean("download"));
		assertTrue(pending().getExtras().getBoolean("manual"));

		// download schedules under the same id, so the pending check job is replaced and the
		// single pending job now carries the download flag.
		Updates.download(context);
		UpdateCore.notifyUser(context, false);

		assertTrue(pending().getExtras().getBoolean("download"));
		assertTrue(pending().getExtras().getBoolean("manual"));

		Updates.cancel(context);

		assertNull(pending());
		assertTrue(notices.getAllNotifications().isEmpty());
	}

	@Test
	public void pushRecordsItsTimeAndWhenEnabledNotifiesAndSchedulesTheDownload() {
		final UpdateMessagingService service = Robolectric.setupService(UpdateMessagingService.class);

		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The push notification opens the game's activity, and the automatic download it schedules
		// asks for an unmetered network.
		prefs.edit().putBoolean("enabled", true).commit();
		service.onMessageReceived(new RemoteMessage(new Bundle()));

		assertTrue(prefs.getLong("last_push", 0) > 0);
		assertEquals("Neues Torsadex Update", shadowOf(notices.getNotification(750)).getContentTitle());
		assertEquals(GodotApp.class.getName(), shadowOf(notices.getNotification(750).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, pending().getNetworkType());

		UpdateCore.cancel(context);
		// last_push is removed, so the later check proves that this push wrote it again while
		// updates are off.
		prefs.edit().putBoolean("enabled", false).remove("last_push").commit();
		service.onMessageReceived(new RemoteMessage(new Bundle()));

		assertTrue(prefs.getLong("last_push", 0) > 0);
		assertNull(notices.getNotification(750));
		assertNull(pending());
	}
}
