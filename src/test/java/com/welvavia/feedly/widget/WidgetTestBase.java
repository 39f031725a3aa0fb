package com.welvavia.feedly.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavia.feedly.R;

import contentapi.ContentServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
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
        Field cache = FeedlyWidgetData.class.getDeclaredField("sWidgetData");
        cache.setAccessible(true);
        ((SparseArray<?>) cache.get(null)).clear();
    }

    protected ContentServer server;
    protected JSONObject data;

    /** Starts the content API stand-in with this data (JSON, ' for "). */
    protected void startServer(String json) throws Exception {
        data = new JSONObject(json.replace('\'', '"'));
        server = new ContentServer(data);
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** One user "u1" (refresh token "r1", access token "a1") and the given collections and streams. */
    protected static String userData(String plan, String extra, String streams) {
        return "{'users': [{'id': 'u1', 'refreshToken': 'r1', 'accessToken': 'a1', 'plan': '" + plan + "',"
                + " 'collections': [{'id': 'user/u1/category/tech', 'label': 'Tech'},"
                + " {'id': 'user/u1/category/art', 'label': 'Art'}]" + extra + "}],"
                + " 'streams': {" + streams + "},"
                + " 'images': [{'url': 'https://img.example.org/1.png', 'edgeCacheUrl': 'https://visuals.feedly.com/edge/1', 'color': '#21aabd'}]}";
    }

    /** A stream entry of the content API, published ageMinutes ago. */
    protected static String entry(String id, String title, int ageMinutes, String source, String more) {
        return "{'id': '" + id + "', 'title': '" + title + "', 'ageMinutes': " + ageMinutes
                + ", 'origin': {'title': '" + source + "'}" + more + "}";
    }

    protected static final String SESSION = "{\"feedlyId\": \"u1\", \"feedlyRefreshToken\": \"r1\", \"feedlyToken\": \"a1\"}";

    /** Opens the configure screen for the widget as the launcher does; returns it once loaded. */
    protected Activity openConfigure(int widgetId) {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity screen = Robolectric.buildActivity(FeedlyWidgetConfigure.class, configure).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null || screen.isFinishing());
        return screen;
    }

    /** The rows the configure screen lists. */
    protected static String rows(Activity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(rows.length() > 0 ? ", " : "").append(list.getAdapter().getItem(i));
        }
        return rows.toString();
    }

    /** Picks the row with this label, as the user taps it, and waits for the first card. */
    protected void pick(Activity screen, String label) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                break;
            }
        }
        awaitTasks();
    }

    /** Adds a widget and configures it with the category of this label. */
    protected int addConfiguredWidget(String label) {
        int id = addWidget();
        pick(openConfigure(id), label);
        return id;
    }

    /** Waits until the widget's update tasks (AsyncTasks, run one after another) have all ended. */
    protected static void awaitTasks() {
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        await(() -> ended.getCount() == 0);
    }

    /** The text of a view of the card the launcher shows for the widget. */
    protected String shown(int widgetId, int viewId) {
        View view = launcher.getViewFor(widgetId).findViewById(viewId);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Taps a view of the widget on the home screen; returns the broadcast that the tap sent. */
    protected Intent tap(int widgetId, int viewId) {
        launcher.getViewFor(widgetId).findViewById(viewId).performClick();
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        return sent.get(sent.size() - 1);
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
