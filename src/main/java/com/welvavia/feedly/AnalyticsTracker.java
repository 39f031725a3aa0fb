/*
 * Wraps the Google Analytics tracker in a process-wide singleton that runs every tracker call on
 * its own background HandlerThread. Public methods only post Runnables, so they return at once and
 * their work runs in posting order on that one thread, which is where the session flag and
 * settings are read and written. A session starts through initWith or start, and only once
 * setContext has supplied a context. Tracking calls that run with no active session are logged and
 * dropped. stop and restarts send queued hits with dispatch before ending the session.
 */
package com.welvavia.feedly;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.welvavia.feedly.utils.Logger;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AnalyticsTracker {

	/**
	 * Seconds: 20 * 6 = 120, passed as the dispatch period to startNewSession.
	 */
	public static final int DEFAULT_DISPATCH_PERIOD = 20 * 6;//every 2 mins

	public static final int DEFAULT_SAMPLE_RATE = 100;

	private static final AnalyticsTracker fSingleton = new AnalyticsTracker();

	Logger fLog = Logger.getLogger("tracker");

	/**
	 * Only the posted Runnables touch this flag, so it is always read and written on fThread.
	 */
	private boolean isSessionActive = false;

	private int fSampleRate = DEFAULT_SAMPLE_RATE;

	/**
	 * Null until a session starts, so calling the no-argument start() first logs an error and
	 * starts nothing.
	 */
	private String fAcctId;

	private int fDispatchPeriod = DEFAULT_DISPATCH_PERIOD;

	private final GoogleAnalyticsTracker fTracker;

	private Context fAppContext;

	private final HandlerThread fThread;

	private final Handler fHandler;

	/**
	 * Runs when the class loads, because the singleton is a static final field, so the tracker
	 * thread exists before any caller uses it.
	 */
	private AnalyticsTracker() {
		fTracker = GoogleAnalyticsTracker.getInstance();
		fTracker.setAnonymizeIp(true);
		fThread = new HandlerThread("tracker");
		fThread.start();
		fHandler = new Handler(fThread.getLooper());
	}

	public static AnalyticsTracker getInstance() {
		return fSingleton;
	}

	public void setContext(Context ctx) {
		fAppContext = ctx;
	}

	/**
	 * Asynchronous: the session begins only when the posted task runs, and only if setContext was
	 * called before that.
	 */
	public void initWith(String acctId, int dispatchSeconds, int sampleRate) {
		start(acctId, dispatchSeconds, sampleRate);
	}

	/**
	 * Because tasks run in order, a page view posted after initWith sees the session that the
	 * earlier task started.
	 */
	public void trackPageView(final String url) {
		fHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isSessionActive) {
					fLog.v("trackPageView: ", url);
					fTracker.trackPageView(url);
				} else {
					fLog.w("cannot trackPageView (session not started): ", url);
				}
			}
		});

	}

	public void trackEvent(final String category, final String action, final String label, final int value) {
		fHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isSessionActive) {
					fLog.v("trackEvent: ", category, " ", action, " ", label, " ", value);
					fTracker.trackEvent(category, action, label, value);
				} else {
					fLog.w("cannot trackEvent (session not started): ", category, " ", action);
				}
			}
		});
	}

	public void setCustomVar(final int index, final String name, final String value, final int scope) {
		fHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isSessionActive) {
					fLog.v("setCustomVar: ", index, " ", name, " ", value, " ", scope);
					fTracker.setCustomVar(index, name, value, scope);
				} else {
					fLog.w("cannot setCustomVariable (session not started): ", index, " ", name);
				}
			}
		});
	}

	/**
	 * Identical account, period and sample rate leave the running session alone. Any difference,
	 * for example the same account with a dispatch of 60 instead of 120, stops the old session and
	 * starts a new one. The new settings are then recorded so later calls can compare against
	 * them.
	 */
	protected void start(final String acct, final int dispatchPeriod, final int sampleRate) {
		fHandler.post(new Runnable() {
			@Override
			public void run() {
				if (acct == null) {
					fLog.e("cannot start tracker without account ID set");
				} else if (fAppContext == null) {
					fLog.e("appContext is undefined, cannot start analytics session");
				} else {
					if (isSessionActive) {
						if (acct.equals(fAcctId) && dispatchPeriod == fDispatchPeriod && sampleRate == fSampleRate) {
							fLog.i("session already started, not taking any action.");
							return;
						} else {
							fLog.i("stopping current analytics session: ", fAcctId, " dispatch=", fDispatchPeriod, " sample=", fSampleRate);
							// Queued hits are sent before the old session stops, so they are not
							// discarded.
							fTracker.dispatch();
							fTracker.stopSession();
							isSessionActive = false;
						}
					}
					fLog.i("starting new session: ", acct, " dispatch=", dispatchPeriod, " sample=", sampleRate);
					fTracker.setSampleRate(sampleRate);
					fTracker.startNewSession(acct, dispatchPeriod, fAppContext);
					isSessionActive = true;
					fAcctId = acct;
					fDispatchPeriod = dispatchPeriod;
					fSampleRate = sampleRate;
				}
			}
		});
	}

	/**
	 * Reopens with the last recorded settings, read on the tracker thread once the tasks posted
	 * before have run. After stop() the flag is false, so the equality shortcut is skipped and a
	 * fresh session starts.
	 */
	public void start() {
		fHandler.post(new Runnable() {
			@Override
			public void run() {
				start(fAcctId, fDispatchPeriod, fSampleRate);
			}
		});
	}

	public void stop() {
		fHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isSessionActive) {
					fLog.i("stopping google analytics session...");
					fTracker.dispatch();
					fTracker.stopSession();
					isSessionActive = false;
				} else {
					fLog.w("session not started - stop() not possible");
				}
			}
		});
	}

	/**
	 * Forces queued hits out immediately instead of waiting for the dispatch period.
	 */
	public void dispatch() {
		fHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isSessionActive) {
					fLog.i("forcing dispatch ...");
					fTracker.dispatch();
				} else {
					fLog.w("session not started - no dispatch() possible");
				}
			}
		});
	}

}
