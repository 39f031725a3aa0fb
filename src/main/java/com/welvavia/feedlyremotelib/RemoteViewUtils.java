/*
 * Gathers constants and helpers shared across the library: intent action and extra names derived
 * from the package name, app launch intent names, the preference key for the saved session, and
 * the two executors used by RemoteViewDataService. It also maps download exceptions to a byte
 * error code and loads the stored session.
 */
package com.welvavia.feedlyremotelib;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * General utilities
 */
public class RemoteViewUtils {
  private static final Logger sLog = Logger.getLogger("rview.util");
  public static boolean sDebug = true;

  /**
   * Built from the package name, e.g. "com.welvavia.feedlyremotelib.REMOTE_DATA"; ImageDownloader
   * sends its result with this action.
   */
  public static final String INTENT_REMOTE_DATA = RemoteViewUtils.class.getPackage().getName() + ".REMOTE_DATA";
  public static final String INTENT_EXTRA_MSG = RemoteViewUtils.class.getPackage().getName() + ".MSG";
  public static final String INTENT_EXTRA_EXTRA = RemoteViewUtils.class.getPackage().getName() + ".EXTRA";

  public static final boolean sIsApi11 = Build.VERSION.SDK_INT >= 11;

  /**
   * Entry downloads, tagging, read marking and unread checks all share this executor, while images
   * use the separate one below, so image work queues apart from entry work.
   */
  public static final Executor EXECUTOR_ENTRY_DOWNLOADER = new FeedlyAsyncTask.SerialExecutor();
  public static final Executor EXECUTOR_IMAGE_DOWNLOADER = new FeedlyAsyncTask.SerialExecutor();

  public static final String APP_INTENT_PREFIX = "com.welvavia.feedly.";

  public static final String APP_INTENT_ACTION_SHOW = APP_INTENT_PREFIX + "SHOW";
  public static final String APP_INTENT_EXTRA_FEEDLY_START = APP_INTENT_PREFIX + "feedly_start";
  public static final String APP_INTENT_EXTRA_STREAM_ID = APP_INTENT_PREFIX + "stream_id";
  public static final String APP_INTENT_EXTRA_RESOURCE_ID = APP_INTENT_PREFIX + "resource_id";
  public static final String APP_INTENT_EXTRA_SOURCE = APP_INTENT_PREFIX + "source";
  public static final String APP_INTENT_SOURCE_WIDGET = "widget";
  public static final String APP_INTENT_SOURCE_WATCH = "watch";

  public static final String PREF_SESSION = "feedly_session";

  /**
   * Logs the failure and returns 3 by default, 1 for an IOException or for an HttpException whose
   * status is not 401, and 2 for a 401; e.g. a 500 gives 1.
   */
  static byte remoteErrorType(Exception ex, String dcat, String desc) {
    sLog.w("rview[", dcat, "]: could not retrieve data for ", desc, ex);

    byte remoteError = 3;
    if (ex instanceof IOException) {
      remoteError = 1;
    } else if (ex instanceof HttpException) {
      remoteError = ((HttpException) ex).getStatusCode() == 401 ? (byte) 2 : (byte) 1;
    }
    return remoteError;
  }

  public static SessionInfo getSession(Context ctx) {
    // Returns null when nothing is stored or when the stored session lacks a feedlyId or a refresh
    // token, so callers get either a record with both values or null.
    String saved = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_SESSION, null);
    SessionInfo info = null;
    if (saved != null) {
      info = SessionInfo.fromJson(saved);
      // make sure that there's a feedlyId and a refresh token
      if (info.getFeedlyId() == null || info.getRefreshToken() == null) {
        info = null;
      }
    }
    return info;
  }
}
