/*
 * Runs UpdateCore.perform on its own thread with the download and manual flags from the job's
 * extras, and passes its result to jobFinished as the reschedule flag.
 */
package ch.torsadex.updates;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

public final class UpdateJob extends JobService {
	volatile Thread worker;

	@Override
	public boolean onStartJob(final JobParameters params) {
		final PersistableBundle extras = params.getExtras();

		worker = new Thread(() -> jobFinished(params, UpdateCore.perform(this, extras.getBoolean("download"), extras.getBoolean("manual"))), "TorsadexUpdateJob");
		worker.start();

		return true;
	}

	@Override
	public boolean onStopJob(final JobParameters params) {
		// A stop interrupts both this worker and UpdateCore, and returning true asks the scheduler
		// to run the job again.
		final Thread current = worker;

		if (current != null)
			current.interrupt();
		UpdateCore.interrupt();

		return true;
	}
}
