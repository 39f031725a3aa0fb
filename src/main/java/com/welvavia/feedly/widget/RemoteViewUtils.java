/*
 * Defines intent action and extra names built from one shared prefix, and loads the saved session
 * from the app's default shared preferences.
 */
package com.welvavia.feedly.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RemoteViewUtils {
  private static final Logger sLog = Logger.getLogger("rview.util");
  public static final String PREF_SESSION = "feedly_local_session.cloud";

  /**
   * Prefix for intents addressed to the app, fixed independently of this package's name.
   */
  public static final String APP_INTENT_PREFIX = "com.welvavia.feedly.";

  /**
   * Each name is the prefix plus a suffix, so this action is "com.welvavia.feedly.SHOW".
   */
  public static final String APP_INTENT_ACTION_SHOW = APP_INTENT_PREFIX + "SHOW";
  public static final String APP_INTENT_EXTRA_STREAM_ID = APP_INTENT_PREFIX + "stream_id";
  public static final String APP_INTENT_EXTRA_RESOURCE_ID = APP_INTENT_PREFIX + "resource_id";
  public static final String APP_INTENT_EXTRA_SOURCE = APP_INTENT_PREFIX + "source";
  public static final String APP_INTENT_SOURCE_WIDGET = "widget";

  /**
   * Returns the stored session only when a string exists under PREF_SESSION and it parses into an
   * info with both a feedly id and a refresh token; otherwise it returns null.
   */
  public static SessionInfo getSession(Context context) {
    SessionInfo result = null;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String infoString = prefs.getString(PREF_SESSION, null);
    if (infoString != null) {
      SessionInfo info = SessionInfo.fromJson(infoString);
      // Logs the id before the check below, so a null id is logged as well.
      sLog.w(">>> widget:RemoteViewUtils:info", info.getFeedlyId());
      if (info.getFeedlyId() != null && info.getRefreshToken() != null) {
        result = info;
      }
    }
    return result;
  }

}
