/*
 * Scheduled job that refreshes every configured widget. onStartJob reads the registered ids and
 * starts one update task per id. It returns true to keep the job running until a shared countdown
 * reaches zero in the last task's onPostExecute, which then calls jobFinished without a
 * reschedule. With no ids it returns false, ending the job at once.
 */
package com.welvavia.feedly.widget;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicInteger;

public class FeedlyWidgetJobService extends JobService {
    private final static Logger sLog = Logger.getLogger("FeedlyWidget");

    @Override
    public boolean onStartJob(final JobParameters params) {

        int[] widgetIds = FeedlyWidgetData.getConfiguredWidgetIds(getApplicationContext());
        if (widgetIds != null && widgetIds.length != 0) {
            // Starts at the number of ids; with 3 widgets the third completed task brings it to 0
            // and ends the job.
            final AtomicInteger count = new AtomicInteger(widgetIds.length);
            for (int widgetId : widgetIds) {
                new FeedlyWidgetUpdaterTask(getApplicationContext(), widgetId, false) {
                    @Override
                    protected void onPostExecute(Boolean status) {
                        if (count.decrementAndGet() == 0) {
                            FeedlyWidgetJobService.this.jobFinished(params, false);
                        }
                    }
                }.execute();
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        sLog.i("onStopJob", params);
        // Returning false asks the scheduler not to retry the interrupted run.
        return false;
    }
}
