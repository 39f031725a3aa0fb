/*
 * Runs widget refreshes on the IntentService worker thread: for each widget id in the intent that
 * is still configured, it first schedules the next alarm, then downloads entries if forced or if
 * the last refresh is older than CARD_REFRESH_INTERVAL. Before each download it registers the
 * shared FeedlyWidgetDataReceiver, which handles the reply. It also saves the previous refresh
 * time in the request extra and stamps the widget's last-refreshed time with now. The receiver
 * puts the old time back if the download fails.
 */
package com.welvavia.feedly.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavia.feedlyremotelib.EntryDownloadOptions;
import com.welvavia.feedlyremotelib.HttpUtil;
import com.welvavia.feedlyremotelib.Logger;
import com.welvavia.feedlyremotelib.RemoteViewDataService;
import com.welvavia.feedlyremotelib.RemoteViewUtils;

import java.util.Date;

/**
 * Update the widget in the background. For each widget id of the intent the next
 * alarm is scheduled and, if needed, a new set of entries is downloaded through
 * feedly-remotelib.
 */
public class FeedlyWidgetService extends IntentService {
    private static final Logger sLog = Logger.getLogger("widget.service");
    // singleton data receiver to ensure only 1 BroadcastReceiver is alive at a time to receive messages from feedly-remotelib
    static final FeedlyWidgetDataReceiver sDataReceiver = new FeedlyWidgetDataReceiver();
    /**
     * Sends the entries download request whose reply reaches sDataReceiver.
     */
    private final RemoteViewDataService fDataService = new RemoteViewDataService();

    public FeedlyWidgetService() {
        super("widget.service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once when the service is created, before any intent is handled.
        HttpUtil.init(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        sLog.i("service starting");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sLog.i("service stopping");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time off the main thread, and a single intent can cover
        // several widgets.
        for (int appWidgetId : FeedlyWidgetUtils.getAppWidgetIds(intent)) {
            FeedlyWidgetData data =  FeedlyWidgetData.getWidgetData(getApplicationContext(), appWidgetId);
            // ignore case where widget id no longer exists.
            if (isWidgetIdValid(data, appWidgetId)) {
                AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // start by always scheduling the next alarm
                Intent alarmIntent = FeedlyWidgetUtils.buildIntent(FeedlyWidgetProvider.class, getApplicationContext(), appWidgetId,
                                                                   FeedlyWidgetUtils.INTENT_ALARM);
                // Alarm-triggered refreshes always carry auto-transition true, which the receiver
                // passes to the first new entry.
                alarmIntent.putExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION, true);
                long interval = data.getRefreshInterval();
                // An interval of zero or less schedules no further alarm; RTC alarms don't wake a
                // sleeping device.
                if (interval > 0) {
                    PendingIntent pi = FeedlyWidgetUtils.buildPendingIntent(this, appWidgetId, alarmIntent);
                    long update = System.currentTimeMillis() + interval;
                    mgr.set(AlarmManager.RTC, update, pi);
                    sLog.i("alarm set for ", new Date(update));
                } else {
                    sLog.d("no periodic refresh");
                }
                if (!intent.hasExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION)) {
                    sLog.w("no auto-transition extra on intent!");
                }
                boolean auto = intent.getBooleanExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION, false);
                boolean force = intent.getBooleanExtra(FeedlyWidgetUtils.EXTRA_FORCE_DOWNLOAD, false);
                sLog.i("downloading articles, auto=", auto);
                // Without force, a widget refreshed less than CARD_REFRESH_INTERVAL ago is
                // skipped, which throttles repeated alarms and taps.
                if (force || System.currentTimeMillis() - data.getLastRefreshed().getTime() > FeedlyWidgetUtils.CARD_REFRESH_INTERVAL) {
                    downloadArticles(force, auto, appWidgetId);
                } else {
                    sLog.d("cancelling refresh, last refresh was ", data.getLastRefreshed());
                }
            } else {
                sLog.w("widget[", appWidgetId, "] does not exist!");
            }
        }
    }

    private void downloadArticles(boolean force, boolean autoTransition, int appWidgetId) {
        FeedlyWidgetData data =  FeedlyWidgetData.getWidgetData(this, appWidgetId);
        EntriesDownloadExtra extra = new EntriesDownloadExtra();
        // The old time is carried with the request so the receiver can put it back if the download
        // fails.
        extra.setPrevLastRefreshed(data.getLastRefreshed().getTime());
        extra.setWidgetId(appWidgetId);
        extra.setAutoTransition(autoTransition);
        // Stamped before the request goes out, so intents handled in the meantime see a fresh
        // refresh and skip downloading.
        data.setLastRefreshed(new Date());

        // perform the load
        EntryDownloadOptions opt = new EntryDownloadOptions();
        // At most 20 entries are requested; the receiver keeps only the first visible cards' worth
        // on a first load.
        opt.setCount(20);
        opt.setDownloadCategory("homescreen_widget");
        opt.setExtra(extra);
        opt.setMix(false);
        // Site widgets read a fixed feed from resources, including read entries and with no
        // session; category widgets read their category, unread only, with the user's session.
        if (FeedlyWidgetUtils.isSiteWidget(this)) {
            opt.setStreamId(getResources().getString(R.string.appwidget_feedId));
            opt.setUnreadOnly(false);
        } else {
            opt.setStreamId(data.getCategory());
            opt.setSession(RemoteViewUtils.getSession(getApplicationContext()));
            opt.setUnreadOnly(true);
        }
        // Registered before the request so the reply broadcast isn't missed.
        registerDataReceiver(getApplicationContext());
        fDataService.downloadEntries(this, opt);
    }

    // (re)registers the singleton data receiver.
    static void registerDataReceiver(Context context) {
        sLog.w("registering ", sDataReceiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(RemoteViewUtils.INTENT_REMOTE_DATA);
        // The category matches the download category set on both entry and image requests.
        filter.addCategory("homescreen_widget");
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // Unregistering first means repeated calls never leave the shared receiver registered
        // twice.
        lbm.unregisterReceiver(sDataReceiver);
        lbm.registerReceiver(sDataReceiver, filter);
    }

    /**
     * A widget counts as valid only if its id is among the configured widget ids; a null list
     * means none is.
     */
    private boolean isWidgetIdValid(FeedlyWidgetData data, int appWidgetId) {
        boolean found = false;
        int[] allWidgetIds = FeedlyWidgetData.getConfiguredWidgetIds(getApplicationContext());
        if (allWidgetIds != null) {
            for (int id : allWidgetIds) {
                if (id == appWidgetId) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
}
