/*
 * When the scheduler starts the job, a worker thread fetches notices through NoticeStore and
 * notifies if new. It asks for a retry only when that work throws.
 */
package cz.cysalix.zahradavobraze;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class NoticeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters parameters) {
        new Thread(() -> {
            boolean reschedule = true;
            try {
                NoticeStore.notifyIfNew(this, NoticeStore.fetch());
                reschedule = false;
            } catch (Exception ignored) {
                // Leave reschedule set so the job scheduler retries later.
            }
            jobFinished(parameters, reschedule);
        }, "notice-check").start();
        // true tells the scheduler the work goes on until jobFinished; onStopJob's true asks for a
        // reschedule if the job is stopped early.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return true;
    }
}
