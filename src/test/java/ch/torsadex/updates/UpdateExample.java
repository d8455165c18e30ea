/*
 * Walks the whole flow once against a local UpdateServer and prints the status after each step:
 * launch, turning on, the automatic download job, a manual check, a manual download and the
 * install hand-off. It asserts nothing; the printed lines are its output.
 */
package ch.torsadex.updates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.godot.game.GodotApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Android's part and the game's, against the folder named by -Dreleases.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
	private Activity context;

	private void print(final String step) {
		System.out.println(step + ": " + Updates.status(context));
	}

	private void job(final String step) throws InterruptedException {
		Host.run(context);
		print(step);
	}

	@Test
	public void run() throws Exception {
		// Firebase is set up first, as in UpdatesTest, because launch and setEnabled subscribe to
		// the push topic.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "org.octapop.test.firebaseinitprovider");
		// The game passes its activity to the entry class.
		context = Robolectric.buildActivity(GodotApp.class).setup().get();

		try (UpdateServer server = new UpdateServer(new File(System.getProperty("releases")))) {
			Updates.launch(context);
			print("launch");
			Updates.setEnabled(context, true);
			print("turn on");
			job("automatic download job");
			Updates.check(context);
			job("check job");
			Updates.download(context);
			job("download job");
			Updates.install(context);
			// Updates.install only starts the activity, so the test creates the started intent
			// itself to run onCreate.
			Robolectric.buildActivity(InstallUpdateActivity.class, shadowOf(context).getNextStartedActivity()).create();
			print("install");
		}
	}
}
