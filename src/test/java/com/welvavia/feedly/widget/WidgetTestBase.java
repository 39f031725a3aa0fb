package com.welvavia.feedly.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.welvavia.feedly.R;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's side of the widget: Robolectric's AppWidgetManager and broadcasts. */
public abstract class WidgetTestBase {

    protected Application context;
    protected ShadowAppWidgetManager launcher;

    @Before
    public void newProcess() throws Exception {
        context = RuntimeEnvironment.getApplication();
        launcher = shadowOf(AppWidgetManager.getInstance(context));
        // FeedlyWidgetData keeps one object per widget id for the life of the process
        Field cache = FeedlyWidgetData.class.getDeclaredField("fWidgetData");
        cache.setAccessible(true);
        ((SparseArray<?>) cache.get(null)).clear();
    }

    /** Puts a widget on the home screen as a launcher does (the provider's onUpdate runs). */
    protected int addWidget() {
        return launcher.createWidget(FeedlyWidgetProvider.class, R.layout.appwidget_initial_layout);
    }

    /** What the web UI stores when the user logs in. */
    protected void storeSession(String json) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(RemoteViewUtils.PREF_SESSION, json).commit();
    }

    /**
     * Delivers a broadcast to the provider as the system does for a manifest receiver: a new
     * instance's onReceive on the main thread.
     */
    protected void broadcast(Intent intent) {
        new FeedlyWidgetProvider().onReceive(context, intent);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper while the widget's tasks work, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
