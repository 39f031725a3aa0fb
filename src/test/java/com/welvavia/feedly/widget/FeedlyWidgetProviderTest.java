/*
 * Robolectric tests of three parts of the widget provider's lifecycle, driven through the launcher
 * helpers of WidgetTestBase. The first opens the configure screen with no stored login session.
 * The second checks the job that the provider's first launcher update schedules. The third deletes
 * one of two identically prepared widgets and checks that the other is untouched. Preferences,
 * image files and the job scheduler live in the Robolectric application, and WidgetTestBase clears
 * the per-id FeedlyWidgetData cache before each test.
 */
package com.welvavia.feedly.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedlyWidgetProviderTest extends WidgetTestBase {

    @Test
    public void configuringWithoutASessionAsksToLogIn() {
        int id = addWidget();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // No session is stored and no server is started, and the toast is read straight after
        // setup without awaiting any task.
        Robolectric.buildActivity(FeedlyWidgetConfigure.class, configure).setup();
        assertEquals("Please login in the app first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLauncherUpdateSchedulesThePeriodicJob() {
        addWidget();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // addWidget runs the provider's onUpdate, which is expected to leave exactly one pending
        // job: periodic, at the platform's minimum interval, on any network.
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(FeedlyWidgetJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.getMinPeriodMillis(), job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    @Test
    public void aRemovedWidgetLosesItsDataAndImages() {
        int removed = addWidget();
        int kept = addWidget();
        // Both widgets get the same state (a category, one image file, a configured-id entry), so
        // only the delete broadcast can make them differ.
        for (int id : new int[] {removed, kept}) {
            FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(context, id);
            data.setCategory("user/-/category/global.all");
            data.writeImageFile(context, "https://example.org/" + id + ".png", new byte[] {1, 2, 3});
            FeedlyWidgetData.addConfiguredWidgetId(context, id);
        }

        // Only the removed id travels in the delete broadcast; everything stored for the kept id
        // must survive it.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));

        assertNull(FeedlyWidgetData.getWidgetData(context, removed).getCategory());
        assertEquals("user/-/category/global.all", FeedlyWidgetData.getWidgetData(context, kept).getCategory());
        // One image file is expected to remain, and its name must start with the kept id followed
        // by an underscore.
        String[] images = new File(context.getExternalFilesDir(null), "widget").list();
        assertEquals(1, images.length);
        assertTrue(images[0].startsWith(kept + "_"));
        int[] configured = FeedlyWidgetData.getConfiguredWidgetIds(context);
        assertEquals(1, configured.length);
        assertEquals(kept, configured[0]);
        // The widget's preferences file is checked directly, because getWidgetData could answer
        // from the in-memory object it keeps per id.
        assertFalse(context.getSharedPreferences("widget_" + removed, 0).contains("category"));
    }
}
