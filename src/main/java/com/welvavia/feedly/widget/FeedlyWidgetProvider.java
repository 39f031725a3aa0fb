/*
 * Turns the widget's broadcasts into work. Intents that carry widget ids either start a
 * FeedlyWidgetUpdaterTask for that widget or open MainActivity on the widget's category, and for
 * an article click also on the current entry. onUpdate refreshes only widgets that
 * FeedlyWidgetData lists as configured and then schedules FeedlyWidgetJobService through
 * JobScheduler. onDeleted drops each removed widget's record. The click path reads the same
 * per-widget FeedlyWidgetData that the updater task works on.
 */
package com.welvavia.feedly.widget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welvavia.feedly.MainActivity;

/**
 * Receives the launcher's widget broadcasts and the widget's own click actions (FeedlyWidgetUtils),
 * and schedules the periodic refresh job.
 */
public class FeedlyWidgetProvider extends AppWidgetProvider {
    private static final Logger sLog = Logger.getLogger("widget.provider");
    private static final int JOB_ID = 1;

    /**
     * Schedules FeedlyWidgetJobService to run at JobInfo's minimum period while a network is up.
     * Scheduling again replaces the job of the same id.
     */
    public static void startJobScheduler(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, FeedlyWidgetJobService.class))
                .setPeriodic(JobInfo.getMinPeriodMillis())
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // schedule returns JobScheduler.RESULT_SUCCESS or RESULT_FAILURE. The result is only
        // logged, so a failed schedule leaves the widget without a periodic job.
        sLog.i("scheduling widget job: ", scheduler.schedule(job));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int[] ids = FeedlyWidgetUtils.getAppWidgetIds(intent);
        // The launcher's own broadcasts carry no widget action and go to AppWidgetProvider.
        if (ids == null) {
            super.onReceive(context, intent);
            return;
        }
        // Only the first id is acted on; any further ids in the intent are ignored.
        int widgetId = ids[0];
        sLog.i("widget[", widgetId, "]: ", action);
        if (FeedlyWidgetUtils.INTENT_NEXT.equals(action)) {
            // The third argument is the only difference from the refresh branch below: true for
            // INTENT_NEXT, false for INTENT_TRIGGER_REFRESH.
            new FeedlyWidgetUpdaterTask(context, widgetId, true).execute();
        } else if (FeedlyWidgetUtils.INTENT_TRIGGER_REFRESH.equals(action)) {
            new FeedlyWidgetUpdaterTask(context, widgetId, false).execute();
        } else if (FeedlyWidgetUtils.INTENT_OPEN.equals(action) || FeedlyWidgetUtils.INTENT_OPEN_APP.equals(action)) {
            FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(context, widgetId);
            Intent open = new Intent(context, MainActivity.class);
            open.setAction(RemoteViewUtils.APP_INTENT_ACTION_SHOW);
            // The receiver's context is not an activity, so startActivity needs a new task here or
            // it throws.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open.putExtra(RemoteViewUtils.APP_INTENT_EXTRA_STREAM_ID, widgetData.getCategory());
            open.putExtra(RemoteViewUtils.APP_INTENT_EXTRA_SOURCE, RemoteViewUtils.APP_INTENT_SOURCE_WIDGET);
            if (FeedlyWidgetUtils.INTENT_OPEN.equals(action)) {
                // The stored position indexes the stored entry list. That list must be non-empty
                // and the position in range, or get throws.
                String entryId = widgetData.getFeedlyEntries().get(widgetData.getCurrentArticlePos()).getId();
                open.putExtra(RemoteViewUtils.APP_INTENT_EXTRA_RESOURCE_ID, entryId);
            }
            context.startActivity(open);
        }
    }

    /**
     * Refreshes each of the given widgets that has been configured, then (re)schedules the job.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each requested id is matched against the configured ones, so a widget placed but never
        // configured gets no task. Example: appWidgetIds {3, 5} with configured {5} starts one
        // task, for 5.
        int[] configured = FeedlyWidgetData.getConfiguredWidgetIds(context);
        for (int widgetId : appWidgetIds) {
            for (int configuredId : configured) {
                if (configuredId == widgetId) {
                    new FeedlyWidgetUpdaterTask(context, widgetId, false).execute();
                }
            }
        }
        // This runs even when no id matched, so every update reschedules the periodic job.
        startJobScheduler(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            // getWidgetData is called here only to reach that widget's record, so that delete can
            // remove it.
            FeedlyWidgetData.getWidgetData(context, widgetId).delete(context);
        }
    }
}
