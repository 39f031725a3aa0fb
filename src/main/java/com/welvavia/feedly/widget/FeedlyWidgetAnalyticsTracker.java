/*
 * Wraps one GoogleAnalyticsTracker behind an eagerly created singleton and runs every tracker call
 * on a dedicated background HandlerThread, so callers only post work to it. The first page view,
 * event or custom variable calls init, which creates the thread and its Handler and then has start
 * post the session start. Later calls skip init while fSessionStarted holds. All work goes through
 * one looper, so posted calls run in the order they were made, and the session start queued by
 * init runs before the tracking call queued right after it. stop ends the session and tears the
 * thread down, and the next tracking call builds a new thread and session.
 */
package com.welvavia.feedly.widget;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.welvavia.feedlyremotelib.Logger;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class FeedlyWidgetAnalyticsTracker {

    /**
     * Singleton instance.
     */
    private static final FeedlyWidgetAnalyticsTracker fSingleton = new FeedlyWidgetAnalyticsTracker();

    /**
     * Log.
     */
    Logger fLog = Logger.getLogger("widget.tracker");

    /**
     * The tracker account ID.
     */
    private final String fAcctId = "UA-00000000-0";

    /**
     * Sample rate.
     */
    private final int fSampleRate = SAMPLE_RATE;

    /**
     * Sample rate.
     */
    public final static int SAMPLE_RATE = 100;

    /**
     * Event dispatch period in seconds.
     */
    public final static int DISPATCH_PERIOD = 120;

    /**
     * Event dispatch period in seconds.
     */
    private final int fDispatchPeriod = DISPATCH_PERIOD;

    /**
     * The GoogleAnalyticsTracker instance.
     */
    private GoogleAnalyticsTracker fTracker;

    /**
     * The fTracker handler thread.
     */
    private HandlerThread fThread;

    /**
     * Handles tracker calls off of UI thread.
     */
    private Handler fHandler;

    /**
     * True if we've started a tracker session.
     */
    private boolean fSessionStarted;

    /*
     * DO NOT USE!
     */
    private FeedlyWidgetAnalyticsTracker() {
        // Runs once, when the class loads, because fSingleton is created in its field initializer;
        // IP anonymizing is set before any session can start.
        fTracker = GoogleAnalyticsTracker.getInstance();
        fTracker.setAnonymizeIp(true);
    }

    /**
     * Get singleton instance of tracker.
     */
    public static FeedlyWidgetAnalyticsTracker getInstance() {
        return fSingleton;
    }

    /**
     * Initialize thread stuff and tracker.
     */
    private void init(final Context appCtx) {
        // The thread and Handler must exist before start is called, because start posts to
        // fHandler. After stop nulls fThread, this branch builds a fresh thread.
        if (fThread == null) {
            fThread = new HandlerThread("widget-tracker");
            fThread.start();
            fHandler = new Handler(fThread.getLooper());
        }
        if (!fSessionStarted)
            start(appCtx);
        else
            fLog.d("using existing google analytics session...");
    }

    /**
     * Track a page view.
     */
    public void trackPageView(final String url, final Context appCtx) {
        // start sets fSessionStarted on the calling thread, so only the first call after
        // construction or after stop goes through init; that guarantees fHandler is non-null for
        // the post below.
        if (!fSessionStarted)
            init(appCtx);
        // Runs on the tracker thread, queued behind any session start already posted.
        fHandler.post(new Runnable() {
            public void run() {
                fLog.v("track page ", url);
                fTracker.trackPageView(url);
            }
        });
    }

    /**
     * Track an event.
     */
    public void trackEvent(final String category, final String action, final String label, final int value, final Context appCtx) {
        if (!fSessionStarted)
            init(appCtx);
        fHandler.post(new Runnable() {
            public void run() {
                fLog.v("track event ", category, " ", action, " ", label, " ", value);
                fTracker.trackEvent(category, action, label, value);
            }
        });
    }

    /**
     * Set a custom variable.
     */
    public void setCustomVar(final int index, final String name, final String value, final int scope, final Context appCtx) {
        if (!fSessionStarted)
            init(appCtx);
        fHandler.post(new Runnable() {
            public void run() {
                fTracker.setCustomVar(index, name, value, scope);
            }
        });
    }

    /**
     * Start a new tracker session.
     */
    private void start(final Context appCtx) {
        if (fAcctId == null) {
            fLog.e("cannot start tracker without account ID set");
            return;
        }
        if (fSessionStarted) {
            fLog.d("session already started, not taking any action.");
            return;
        }

        fHandler.post(new Runnable() {
            public void run() {
                // start new session
                fLog.i("starting new google analytics session...");
                fTracker.setSampleRate(100);
                fTracker.startNewSession(fAcctId, fDispatchPeriod, appCtx);
            }
        });
        // Set right after posting and before the posted start has run, so later callers see a
        // started session and skip init; their posts still queue behind this start on the same
        // looper.
        fSessionStarted = true;
    }

    /**
     * Stop the tracker.
     */
    public void stop() {
        if (fSessionStarted) {
            fHandler.post(new Runnable() {
                public void run() {
                    // stop session
                    fLog.i("stopping google analytics session...");
                    fTracker.stopSession();
                }
            });
            // Clearing the flag makes the next tracking call run init and start a new session.
            fSessionStarted = false;
        } else {
            fLog.i("session not started, not taking any action.");
        }
        // The thread is quit once its queued calls (the stop above included) have run, and both
        // references dropped even when no session was started; the next tracking call recreates
        // them through init.
        if (fThread != null) {
            fThread.quitSafely();
            fThread = null;
            fHandler = null;
        }

    }

    /**
     * Force a dispatch of tracked pages.
     */
    public void dispatch() {
        if (fSessionStarted) {
            // Unlike the tracking methods, this never calls init, so nothing is posted when no
            // session exists.
            fHandler.post(new Runnable() {
                public void run() {
                    fLog.i("starting new google analytics session...");
                    fTracker.dispatch();
                }
            });
            fSessionStarted = true;
        } else {
            fLog.w("session not started, not taking any action.");
        }
    }

}
