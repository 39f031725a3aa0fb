/*
 * Wraps one SharedPreferences store behind a process-wide singleton: typed getters with their own
 * defaults, setters that write through editor(), an optional batch mode opened by edit() and
 * closed by commit(), and fan-out of change events to registered listeners. setContext,
 * setPackageInfo, setSharedPreferences and setMain supply the context, package data, store and
 * activity that later calls read. Getters dereference the store, and push dereferences the
 * activity and package data, so those setup calls must come first. Window insets recorded
 * statically are read back by push, which fills a JSON object with settings and device facts.
 */
package com.welvavia.feedly;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.feedly.widget.SessionInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.scribe.model.Token;

public class FeedlyPreferences implements SharedPreferences.OnSharedPreferenceChangeListener
{
   public static final String FEEDLY_PREF_THEME = "feedly_theme";
   public static final String FEEDLY_DOUBLE_TAP_TO_CLOSE = "feedly_double_tap_to_close";
   public static final String FEEDLY_PULL_TO_CLOSE = "feedly_pull_to_close";

   public static final String FEEDLY_START = "feedly_start";

   /** twitter login user id */
   public static final String FEEDLY_TWITTER_USER = "feedly_twitter_user";

   /** should hashtag be appended to the tweet? */
   public static final String FEEDLY_SHARE_HASHTAG = "feedly_share_hashtag";

   /** should article navbar be visible by default? */
   public static final String FEEDLY_ARTICLE_NAVBAR = "feedly_article_navbar";

   /** should we skip chooser and go directly to browser? */
   public static final String FEEDLY_OPEN_BROWSER_DIRECTLY = "feedly_open_browser_directly";

   /** which browser do we use? */
   public static final String FEEDLY_WHICH_BROWSER = "feedly_which_browser";

   /** article content can be swiped left or right */
   public static final String FEEDLY_ARTICLE_SWIPE = "feedly_article_swipe";

   /** stack or swipe toggle indicator? */
   public static final String FEEDLY_NAVIGATION = "feedly_navigation";

   public static final String FEEDLY_VOLUME_NAVIGATION = "feedly_volume_navigation";

   public static final String FEEDLY_PREF_ARTICLE_EDGE_TO_NEXT = "feedly_article_edge_to_next";

   public static final String FEEDLY_FORMAT_AUTO = "feedly_format_auto";
   public static final String FEEDLY_PREF_ARTICLE_SWIPE_TO_CLOSE = "feedly_article_swipe_to_close";

   final Logger fLog = Logger.getLogger("preferences");

   /**
    * The only instance, since the constructor is private; its store, batch editor, listeners and
    * cached user agent are shared by every caller in the process.
    */
   public static final FeedlyPreferences INSTANCE = new FeedlyPreferences();
   private SharedPreferences fPrefs;
   /**
    * While true, onSharedPreferenceChanged drops events instead of forwarding them to listeners.
    */
   private boolean fbSilentUpdates = false;

   private static PackageInfo sInfo;
   private static Context sCtx;
   private String fUserAgent = null;
   /**
    * Non-null only between edit() and commit(); while set, editor() routes writes through
    * fBatchEditor into this one editor.
    */
   private SharedPreferences.Editor fEditor = null;
   private Main fMain;

   /** The window insets */
   public static int sInsetTop;
   public static int sInsetLeft;
   public static int sInsetRight;
   public static int sInsetBottom;

   private static DisplayMetrics sDm;

   public static void setDisplayMetrics(DisplayMetrics dm) {
      sDm = dm;
   }

   public static void setWindowInsets(int top, int left, int right, int bottom) {
      sInsetTop = top;
      sInsetLeft = left;
      sInsetRight = right;
      sInsetBottom = bottom;
   }

   private FeedlyPreferences() {}

   public static void setContext(Context context) {
      sCtx = context;
   }

   public static void setPackageInfo(PackageInfo info) {
      sInfo = info;
   }

   public void setMain(Main a) {
      // A same-instance check makes repeated calls a no-op; the stored activity is notified by
      // setTheme and read by push.
      if (fMain == a) return;
      fMain = a;
   }

   public void setSharedPreferences(SharedPreferences prefs) {
      // The listener is detached from the previous store before it is attached to the new one, so
      // events come only from the current store; passing null leaves no store, and later getters
      // then throw NullPointerException.
      SharedPreferences p = fPrefs;
      if (p != null) {
         p.unregisterOnSharedPreferenceChangeListener(this);
      }
      fPrefs = prefs;
      if (prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
   }

   /**
    * @return the boolean value which was previously here.
    */
   public boolean setSilentUpdates(boolean updates) {
      // Returning the prior flag lets a caller mute events around a block of writes and then
      // restore the earlier setting, e.g. boolean old = setSilentUpdates(true); ...
      // setSilentUpdates(old);
      boolean old = fbSilentUpdates;
      fbSilentUpdates = updates;
      return old;
   }

   public String getString(String key, String defV) {
      return fPrefs.getString(key, defV);
   }

   public String getInstapaperUser() {
      // Instapaper and Pocket credentials default to an empty string, while the bitly getters
      // below default to null.
      return fPrefs.getString("feedly_instapaper_user", "");
   }

   public String getInstapaperPassword() {
      return fPrefs.getString("feedly_instapaper_password", "");
   }

   public String getPocketUser() {
      return fPrefs.getString("feedly_pocket_user", "");
   }

   public String getPocketPassword() {
      return fPrefs.getString("feedly_pocket_password", "");
   }

   public String getBitlyUser() {
      return fPrefs.getString("bitly_user", null);
   }

   public String getBitlyApiKey() {
      return fPrefs.getString("bitly_api_key", null);
   }

   public String getTwitterUser() {
      return fPrefs.getString(FeedlyPreferences.FEEDLY_TWITTER_USER, null);
   }

   public void setTwitterUser(String loginId) {
      // A null id deletes the key rather than storing null, so getTwitterUser falls back to its
      // null default.
      if (loginId == null) {
         editor().remove(FEEDLY_TWITTER_USER).commit();
      } else {
         editor().putString(FEEDLY_TWITTER_USER, loginId).commit();
      }
   }

   public boolean isShareHashtagEnabled() {
      return fPrefs.getBoolean(FeedlyPreferences.FEEDLY_SHARE_HASHTAG, true);
   }

   public boolean isArticleNavbarVisible() {
      return fPrefs.getBoolean(FEEDLY_ARTICLE_NAVBAR, false);
   }

   public boolean isPullToCloseEnabled() {
      return fPrefs.getBoolean(FeedlyPreferences.FEEDLY_PULL_TO_CLOSE, true);
   }

   public boolean isDoubleTapToCloseEnabled() {
      return fPrefs.getBoolean(FeedlyPreferences.FEEDLY_DOUBLE_TAP_TO_CLOSE, false);
   }

   public boolean isOpenBrowserDirectly() {
      return fPrefs.getBoolean(FeedlyPreferences.FEEDLY_OPEN_BROWSER_DIRECTLY, true);
   }

   public boolean useChromeCustomTabs() {
      // An unset value counts as Chrome Custom Tabs because the default passed is "cct" itself;
      // any other stored value yields false.
      return "cct".equals(fPrefs.getString(FeedlyPreferences.FEEDLY_WHICH_BROWSER, "cct"));
   }

   static String DEF = "def";
   static String NO = "no";

   static String YES = "yes";

   public boolean isArticleBrowserSwipeEnabled() {
      // FEEDLY_ARTICLE_SWIPE is a three-way setting shared with isArticleToArticleSwipeEnabled:
      // "yes" enables both, "no" disables both, and "def" or any other value enables only
      // article-to-article swipe; case is ignored.
      final String value = fPrefs.getString(FEEDLY_ARTICLE_SWIPE, DEF);
      return YES.equalsIgnoreCase(value);
   }

   public boolean isArticleToArticleSwipeEnabled() {
      final String value = fPrefs.getString(FEEDLY_ARTICLE_SWIPE, DEF);
      return !NO.equalsIgnoreCase(value);
   }

   public boolean isNavigationSwipe() {
      return "swipe".equals(fPrefs.getString(FEEDLY_NAVIGATION, "stack"));
   }

   public boolean isVolumeUpDownNavigationEnabled() {
      return fPrefs.getBoolean(FEEDLY_VOLUME_NAVIGATION, false);
   }

   public boolean isTapEdgeNextPrevEnabled() {
      // The stored choice wins; only when the key is unset does the default depend on the
      // diagonal, so a screen reporting 6.0 defaults to true and one reporting 5.0 to false.
      final boolean largeScreen = Utils.getScreenDiagonalSize() > 5.5;
      return fPrefs.getBoolean(FEEDLY_PREF_ARTICLE_EDGE_TO_NEXT, largeScreen);
   }

   public boolean isSlideToCloseEnabled() {
      return fPrefs.getBoolean(FEEDLY_PREF_ARTICLE_SWIPE_TO_CLOSE, true);
   }

   public void setTheme(String themeId) {
      // A null or unchanged theme returns before writing, which also keeps updateAppTheme from
      // running when nothing changed.
      if (themeId == null || themeId.equals(getTheme())) {
         fLog.i(">>> ignore setTheme: ", themeId);
         return;
      }

      fLog.i(">>> FeedlyPreferences: updatedTheme: ", themeId);
      editor().putString(FEEDLY_PREF_THEME, themeId).commit();
      // soft notify main activity
      if (fMain != null) {
         fMain.updateAppTheme();
      }
   }

   public void setUserSetting(String name, String value) {
      editor().putString(name, value).commit();
   }

   /**
    * JSONObject.NULL deletes the key, Boolean, Integer, Float and Long keep their type, and every
    * other value is stored as its toString() text. For {"a":true,"b":3,"c":null,"d":1.5} this
    * writes boolean a, int b of 3, removes c, and stores d as the string "1.5", since org.json
    * parses a decimal as Double.
    */
   public void updateSettings(JSONObject settings) {
      Iterator<String> keys = settings.keys();
      SharedPreferences.Editor editor = editor();
      try {
         while (keys.hasNext()) {
            String key = keys.next();
            Object o = settings.opt(key);
            if (o == JSONObject.NULL) {
               editor.remove(key);
            } else {
               if (o instanceof Boolean) {
                  editor.putBoolean(key, (Boolean) o);
               } else if (o instanceof Integer) {
                  editor.putInt(key, (Integer) o);
               } else if (o instanceof Float) {
                  editor.putFloat(key, (Float) o);
               } else if (o instanceof Long) {
                  editor.putLong(key, (Long) o);
               }  else /* String */ {
                  editor.putString(key, o.toString());
               }
            }
         }
      } finally {
         // Committing in finally saves the keys already handled even if a later step throws.
         editor.commit();
      }
   }

   public String getTheme() {
      return fPrefs.getString(FEEDLY_PREF_THEME, "white");
   }

   public String themedBackgroundColor() {
      // Only the theme id "black" gives a black background; "white" and any other id give white.
      return "black".equals(getTheme()) ? "#000000" : "#ffffff";
   }

   public int themedBackgroundColorValue() {
      return Color.parseColor(themedBackgroundColor());
   }

   public void edit() {
      // Any batch already open is committed first, so its writes are not lost when fEditor is
      // replaced.
      commit();
      fEditor = fPrefs.edit();
   }

   public void commit() {
      // Clearing fEditor ends batch mode, so editor() goes back to a fresh editor per write; with
      // no batch open this does nothing.
      if(fEditor != null) {
         fEditor.commit();
         fEditor = null;
      }
   }

   /**
    * Forwards every call to the shared fEditor and returns itself from the put and remove methods,
    * so chained calls stay inside the batch. Its commit() commits fEditor at once but leaves it
    * open, so each setter's own commit() saves immediately and later writes keep using the same
    * editor.
    */
   private SharedPreferences.Editor fBatchEditor = new SharedPreferences.Editor() {
     @Override
     public SharedPreferences.Editor clear() {
        return fEditor.clear();
     }

     @Override
     public boolean commit() {
        return fEditor.commit();
     }

     @Override
     public SharedPreferences.Editor putBoolean(String key, boolean value) {
        fEditor.putBoolean(key, value);
        return fBatchEditor;
     }

     @Override
     public SharedPreferences.Editor putFloat(String key, float value) {
        fEditor.putFloat(key, value);
        return fBatchEditor;
     }

     @Override
     public SharedPreferences.Editor putInt(String key, int value) {
        fEditor.putInt(key, value);
        return fBatchEditor;
     }

     @Override
     public SharedPreferences.Editor putLong(String key, long value) {
        fEditor.putLong(key, value);
        return fBatchEditor;
     }

     @Override
     public SharedPreferences.Editor putString(String key, String value) {
        fEditor.putString(key, value);
        return fBatchEditor;
     }

     @Override
     public SharedPreferences.Editor remove(String key) {
        fEditor.remove(key);
        return fBatchEditor;
     }

     @Override
     public void apply() {
        // apply() exists only from API 9, so older platforms fall back to a synchronous commit().
        if (HackPredicates.INSTANCE.isAtLeastAPI(9)) {
           fEditor.apply();
        } else {
           fEditor.commit();
        }
     }

     @Override
     public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        fEditor.putStringSet(key, values);
        return fBatchEditor;
     }

   };

   private SharedPreferences.Editor editor() {
      // Outside batch mode each call returns a new editor that the caller must commit; inside it
      // every call returns the same wrapper.
      return (fEditor == null) ? fPrefs.edit() : fBatchEditor;
   }

   public String getTwitterVersion() {
      // Resolves to "feedly_twitter_v", the null user part being left out.
      final String k = key(TWITTER, null, "v");
      return fPrefs.getString(k, null);
   }


   static String TWITTER = "twitter";
   static String TOKEN = "token";
   static String SECRET = "secret";
   static String EXPIRES = "expires";

   public void setTwitterVersion(String version) {
      final String k = key(TWITTER, null, "v");
      if (version == null) {
         editor().remove(k).commit();
      } else {
         editor().putString(k, version).commit();
      }
   }

   public Token getTwitterAccessToken(String user) {
      final String k1 = key(TWITTER, user, TOKEN);
      final String k2 = key(TWITTER, user, SECRET);
      final String access = fPrefs.getString(k1, null);
      final String secret = fPrefs.getString(k2, null);

      // A Token is built only when both the token and the secret for this user are stored; one
      // without the other yields null.
      if (access != null && secret != null) {
         return new Token(access, secret);
      } else {
         return null;
      }
   }

   public void setTwitterAccessToken(Token accessToken, String user) {
      final String k1 = key(TWITTER, user, TOKEN);
      final String k2 = key(TWITTER, user, SECRET);
      if (accessToken == null) {
         // Removing both keys together keeps getTwitterAccessToken from finding half a pair.
         editor().remove(k1).remove(k2).commit();
      } else {
         editor().putString(k1, accessToken.getToken())
            .putString(k2, accessToken.getSecret())
            .commit();
      }
   }


   /**
    * Joins "feedly" with each non-null part, each preceded by an underscore, in domain, user, name
    * order: key("twitter", "u1", "token") gives "feedly_twitter_u1_token" and key("fb", null,
    * "expires") gives "feedly_fb_expires".
    */
   String key(String domain, String user, String name) {
      StringBuilder b = new StringBuilder();
      b.append("feedly");
      if (domain != null) b.append("_").append(domain);
      if (user != null) b.append("_").append(user);
      if (name != null) b.append("_").append(name);
      return b.toString();
   }

   static String FACEBOOK = "fb";

   public void setFacebookAccessToken(String accessToken, long epiresAt, String user) {
      final String k1 = key(FACEBOOK, user, TOKEN);
      final String k2 = key(FACEBOOK, user, EXPIRES);
      // The token and its expiry share one editor and commit together; the expiry is stored as a
      // long.
      editor().putString(k1, accessToken).putLong(k2, epiresAt).commit();
   }

   public String getFacebookAccessToken(String user) {
      final String k1 = key(FACEBOOK, user, TOKEN);
      return fPrefs.getString(k1, null);
   }

   public void push(JSONObject journey, int hack) {
      final Main main = fMain;
      // Bit 1 of hack copies every stored entry whose key starts with "feedly_": hack 3 copies
      // them, hack 2 does not. The rest is always added; fMain and sInfo are dereferenced directly
      // and sCtx on API 26 and later.
      if ((hack & 1) == 1) {
         final Map<String, ?> objects = fPrefs.getAll();
         for(Map.Entry<String, ?> e: objects.entrySet()) {
            final String key = e.getKey();
            if (key.startsWith("feedly_")) {
               Json.put(journey, key, e.getValue());
            }
         }
      }
      int screenWidth = main.top().getWidth();
      int screenHeight = main.top().getHeight();
      // Dimensions are skipped unless both are positive, e.g. a width of 0 before layout.
      if (screenWidth > 0 && screenHeight > 0) {
         Json.put(journey, "display_width_px", screenWidth);
         Json.put(journey, "display_height_px", screenHeight);
      }

      Json.put(journey, "safe-area-inset-top_px", sInsetTop);
      Json.put(journey, "safe-area-inset-left_px", sInsetLeft);
      Json.put(journey, "safe-area-inset-right_px", sInsetRight);
      Json.put(journey, "safe-area-inset-bottom_px", sInsetBottom);

      Json.put(journey, "device_os", "android");
      Json.put(journey, "device_os_version", Build.VERSION.RELEASE);
      Json.put(journey, "device_os_level", Build.VERSION.SDK_INT);
      Json.put(journey, "feedly_app_version", sInfo.versionName);
      if (sCtx != null) {
         Json.put(journey, "device_scaledTouchSlop", ViewConfiguration.get(sCtx).getScaledTouchSlop());
      }

      // Always "yes"; valueOf turns booleans into the "yes"/"no" strings used across these
      // entries.
      Json.put(journey, "feedly_facebook_login", valueOf(true));

      // Below API 26 the night-mode bits are not read and the device theme is reported as light.
      if (Build.VERSION.SDK_INT >= 26) {
      int nightModeFlags =
            sCtx.getResources().getConfiguration().uiMode &
                  Configuration.UI_MODE_NIGHT_MASK;
      if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
         Json.put(journey, "device_theme", "dark");
      } else {
         Json.put(journey, "device_theme", "light");
      }
      } else {
         Json.put(journey, "device_theme", "light");
      }

      final int sts = GooglePlayServicesUtil.isGooglePlayServicesAvailable(sCtx);
      // Only ConnectionResult.SUCCESS counts as available; any other status reports "no".
      Json.put(journey, "feedly_google_play", sts == ConnectionResult.SUCCESS ? valueOf(true): valueOf(false));
   }

   private String valueOf(boolean b) {
      return b ? YES : NO;
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // While silent updates are on, changes are still saved but no registered listener hears of
      // them.
      if (fbSilentUpdates) return;
      for(SharedPreferences.OnSharedPreferenceChangeListener l: listeners) {
         l.onSharedPreferenceChanged(sharedPreferences, key);
      }
   }

   /**
    * A plain list: registering one listener twice delivers each event twice, and
    * unregisterListener removes one occurrence.
    */
   final List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>();

   public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
      listeners.add(l);
   }

   public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
      listeners.remove(l);
   }

   public String getApplicationName() {
      return sInfo.applicationInfo.name;
   }

   public String getApplicationVersion() {
      return sInfo.versionName;
   }

   public String getHttpUserAgentName() {
      // Built once from the application name and version in sInfo plus the Build codename,
      // product, manufacturer and release, then cached for the life of the singleton; a later
      // setPackageInfo does not change it.
      if(fUserAgent == null) {
         StringBuilder b = new StringBuilder();
         b.append(sInfo.applicationInfo.name).append("/");
         b.append(sInfo.versionName);
         b.append(" (");
         b.append("Android");
         b.append("; ").append(Build.VERSION.CODENAME);
         b.append("; ").append(Build.PRODUCT);
         b.append("; ").append(Build.MANUFACTURER);
         b.append("; ").append(Build.VERSION.RELEASE);
         b.append("))");
         fUserAgent = b.toString();
      }
      return fUserAgent;
   }

   private static final String FEEDLY_SESSION = "feedly_session";

   public void setSession(SessionInfo si) {
      SharedPreferences.Editor editor = editor();
      // A null session removes the key, so getSessionInfo then returns null; otherwise the session
      // is stored as its JSON text.
      if (si == null) {
         editor.remove(FEEDLY_SESSION);
      } else {
         editor.putString(FEEDLY_SESSION, si.toJson());
      }
      editor.commit();
   }

   public SessionInfo getSessionInfo() {
      final String json = fPrefs.getString(FEEDLY_SESSION, null);
      SessionInfo si = SessionInfo.fromJson(json);

      // A stored session counts only if it parses and has both a feedly id and a refresh token;
      // anything less returns null.
      if (si != null) {
         if (si.getFeedlyId() == null || si.getRefreshToken() == null) {
            si = null;
         }
      }
      return si;
   }

   public void clearSession()
   {
      setSession(null);
   }

   public int getDeviceTheme() {
      // Returns just the night-mode bits of uiMode, for comparison with
      // Configuration.UI_MODE_NIGHT_YES or UI_MODE_NIGHT_NO; unlike push it reads them on every
      // API level.
      return sCtx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
   }


}
