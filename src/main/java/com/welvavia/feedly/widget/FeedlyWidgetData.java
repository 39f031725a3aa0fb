/*
 * Stores persistent per-widget state. Each widget id maps to one cached instance in a static
 * SparseArray. Each instance is backed by a SharedPreferences file named "widget_<id>" and by
 * image files prefixed "<id>_" in an external "widget" folder. Scalar setters write straight
 * through to preferences, while the entry list is also kept in memory and loaded lazily from JSON.
 * The instance for id 0 holds the app-wide set of configured widget ids as one "~~"-joined string.
 * delete clears a widget's preferences and images, drops its id from that set, prunes images of
 * unlisted widgets, and evicts the cached instance.
 */
package com.welvavia.feedly.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.welvavia.feedly.widget.entry.FeedlyEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedlyWidgetData {

    private static final String FILE_SEP = "_";
    private static final Logger sLog = Logger.getLogger("widget.data");
    /**
     * Keeps one instance per widget id for the life of the process, so every caller shares the
     * same in-memory fEntries.
     */
    private static final SparseArray<FeedlyWidgetData> sWidgetData = new SparseArray<>();

    private final int fWidgetId;
    private final String fWidgetFilePrefix;
    private final SharedPreferences fPrefs;
    /**
     * Null means the entries are not loaded yet, or none were saved; getFeedlyEntries fills it on
     * demand.
     */
    private LinkedList<FeedlyEntry> fEntries;
    private LinkedList<String> fViewedEntryIds;

    public static FeedlyWidgetData getWidgetData(Context context, int widgetId) {
        FeedlyWidgetData widgetData = sWidgetData.get(widgetId);
        if (widgetData == null) {
            sLog.w("**** creating widget[", widgetId, "] data model object ****");
            widgetData = new FeedlyWidgetData(context, widgetId);
            sWidgetData.put(widgetId, widgetData);
        }
        return widgetData;
    }

    /**
     * Id 0 serves as the app-wide store that holds the configured-widget set.
     */
    public static FeedlyWidgetData getSharedWidgetData(Context context) {
        return getWidgetData(context, 0);
    }

    private FeedlyWidgetData(Context context, int widgetId) {
        fWidgetId = widgetId;
        // Widget 42 gets the prefix "42_". The separator keeps widget 4's files ("4_…") from
        // matching widget 42's.
        fWidgetFilePrefix = widgetId + FILE_SEP;
        fPrefs = context.getSharedPreferences("widget_" + widgetId, Context.MODE_PRIVATE);
    }

    /**
     * Replaces the in-memory list first, then saves it as a JSON array of each entry's toJson. A
     * null list stores null, so a later fresh load finds no entries.
     */
    public void setFeedlyEntries(LinkedList<FeedlyEntry> entries) {
        checkAccess();

        fEntries = entries;
        String json;
        if (entries != null) {
            JSONArray array = new JSONArray();
            for (FeedlyEntry e : entries) {
                array.put(e.toJson());
            }
            json = array.toString();
        } else {
            json = null;
        }
        long start = System.currentTimeMillis();
        // Because persist uses apply, the logged time covers serialisation queuing rather than the
        // disk write.
        persist(fPrefs.edit().putString("entries", json));
        sLog.v("widget[", fWidgetId, "][entries] (written in ", (System.currentTimeMillis() - start), "ms = ", json);
    }

    public LinkedList<FeedlyEntry> getFeedlyEntries() {
        checkAccess();

        // Loads only when nothing is cached. If preferences hold no entries, fEntries stays null
        // and the load is tried again on the next call.
        if (fEntries == null) {
            sLog.i("widget[", fWidgetId, "]: loading entries from preferences file");
            String json = fPrefs.getString("entries", null);
            if (json != null) {
                try {
                    JSONArray array = new JSONArray(json);
                    LinkedList<FeedlyEntry> entries = new LinkedList<>();
                    for (int i = 0; i < array.length(); i++) {
                        FeedlyEntry entry = FeedlyEntry.fromJson(array.getJSONObject(i));
                        entries.add(entry);
                    }
                    fEntries = entries;
                } catch (JSONException e) {
                    // Malformed stored JSON surfaces as an unchecked exception rather than an
                    // empty list.
                    throw new RuntimeException(e);
                }
            } else {
                sLog.i("widget[", fWidgetId, "]: no entries");
            }
        }

        return fEntries;
    }

    public void setCurrentArticlePos(int pos) {
        checkAccess();
        persist(fPrefs.edit().putInt("currentArticlePos", pos));
        sLog.i("widget[", fWidgetId, "][currentArticlePos] = ", pos);
    }

    public int getCurrentArticlePos() {
        checkAccess();
        // Returns -1 when no position was ever saved.
        return fPrefs.getInt("currentArticlePos", -1);
    }

    public void setLauncherTileHeight(int height) {
        checkAccess();
        persist(fPrefs.edit().putInt("launcherTileHeight", height));
        sLog.i("widget[", fWidgetId, "][launcherTileHeight] = ", height);
    }

    public int getLauncherTileHeight() {
        checkAccess();
        return fPrefs.getInt("launcherTileHeight", -1);
    }

    public void setCardType(ECardType cardType) {
        checkAccess();
        // Saved by enum name. getCardType turns it back with valueOf, which throws
        // IllegalArgumentException for a name no longer in ECardType.
        persist(fPrefs.edit().putString("cardType", cardType.toString()));
        sLog.i("widget[", fWidgetId, "][cardType] = ", cardType);
    }

    public ECardType getCardType() {
        checkAccess();
        String cardType = fPrefs.getString("cardType", null);
        return cardType != null ? ECardType.valueOf(cardType) : null;
    }

    public void setState(EWidgetState state) {
        checkAccess();
        persist(fPrefs.edit().putString("state", state.toString()));
        sLog.i("widget[", fWidgetId, "][state] = ", state);
    }

    public EWidgetState getState() {
        checkAccess();
        String value = fPrefs.getString("state", null);
        return value != null ? EWidgetState.valueOf(value) : null;
    }

    public void setCategory(String category) {
        checkAccess();
        persist(fPrefs.edit().putString("category", category));
        sLog.i("widget[", fWidgetId, "][category] = ", category);
    }

    public String getCategory() {
        checkAccess();
        return fPrefs.getString("category", null);
    }

    public void setArticleLastUpdated(Date date) {
        checkAccess();
        // A null date is stored as 0, so getArticleLastUpdated then returns new Date(0) rather
        // than null.
        long value = 0;
        if (date != null) {
            value = date.getTime();
        }
        persist(fPrefs.edit().putLong("articleLastUpdated", value));
        sLog.i("widget[", fWidgetId, "][articleLastUpdated] = ", date);
    }

    public Date getArticleLastUpdated() {
        checkAccess();
        long value = fPrefs.getLong("articleLastUpdated", 0);
        return new Date(value);
    }

    public void setLastRefreshed(Date date) {
        checkAccess();
        long value = 0;
        if (date != null) {
            value = date.getTime();
        }
        persist(fPrefs.edit().putLong("lastRefreshed", value));
        sLog.i("widget[", fWidgetId, "][lastRefreshed] = ", date);
    }

    public void setErrorMessage(String errorMessage) {
        checkAccess();
        persist(fPrefs.edit().putString("errorMessage", errorMessage));
        sLog.i("widget[", fWidgetId, "][errorMessage] = ", errorMessage);
    }

    public String getErrorMessage() {
        checkAccess();
        return fPrefs.getString("errorMessage", null);
    }

    /**
     * Reads, modifies and rewrites the set held by the id 0 instance. Adding an id already present
     * leaves the set unchanged.
     */
    public static void addConfiguredWidgetId(Context context, int widgetId) {
        checkAccess();
        FeedlyWidgetData cfgWidget = getSharedWidgetData(context);
        Set<String> widgets = cfgWidget.getSet("widgetIds");
        if (widgets == null) {
            widgets = new HashSet<>();
        }
        widgets.add(String.valueOf(widgetId));
        cfgWidget.putSet("widgetIds", widgets);
        sLog.i("widgets = ", widgets);
    }

    public static int[] getConfiguredWidgetIds(Context context) {
        checkAccess();
        FeedlyWidgetData cfgWidget = getSharedWidgetData(context);
        Set<String> widgets = cfgWidget.getSet("widgetIds");
        if (widgets == null) {
            // Returns an empty array, never null, when no widget has been registered.
            return new int[0];
        }

        int[] ids = new int[widgets.size()];
        int i = 0;
        for (String s : widgets) {
            ids[i++] = Integer.parseInt(s);
        }
        return ids;
    }

    /**
     * Writes the bytes to "<prefix><sha of url>" in the external widget folder. Returns the
     * absolute path, or null if the folder cannot be made or the write fails.
     */
    public String writeImageFile(Context context, String url, byte[] buff) {
        checkBackgroundAccess();
        File outputDir = new File(context.getExternalFilesDir(null), "widget");
        if (outputDir.exists() || outputDir.mkdirs()) {
            BufferedOutputStream out = null;
            String key = widgetKey(url);
            try {
                File image = new File(outputDir, key);
                out = new BufferedOutputStream(new FileOutputStream(image));
                out.write(buff);
                out.flush();
                out.close();
                return image.getAbsolutePath();
            } catch (Exception e) {
                sLog.e(">>> widget[", fWidgetId, "]: error writing image for ", url, e);
            } finally {
                // On the success path the stream is already closed, and the second close is
                // harmless. On the error path this close releases the file.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        return null;
    }

    /**
     * Deletes only this widget's files whose names match none of the given URLs' keys. For widget
     * 42 with one current URL, "42_<its hash>" stays, any other "42_…" file goes, and files of
     * other widgets such as "7_x" are kept and counted as retained.
     */
    public void removeStaleImages(Context context, Collection<String> currentImages) {
        File imagesDir = new File(context.getExternalFilesDir(null), "widget");
        Set<String> currentImageKeys = new HashSet<>();
        for (String imageUrl : currentImages) {
            currentImageKeys.add(widgetKey(imageUrl));
        }

        int removed = 0;
        int retained = 0;
        if (imagesDir.exists()) {
            File[] images = imagesDir.listFiles();
            for (File f : images) {
                if (f.getName().startsWith(fWidgetFilePrefix) && !currentImageKeys.contains(f.getName())) {
                    sLog.w("removing stale image file ", f.getAbsolutePath());
                    f.delete();
                    removed += 1;
                } else {
                    sLog.d("retaining image file ", f.getAbsolutePath());
                    retained += 1;
                }
            }
            sLog.i("stale image file cleanup: ", removed, " removed, ", retained, " retained");
        }
    }

    /**
     * Deletes every file whose name starts with none of the given ids plus "_". For example, with
     * {"7","42"}, "7_a" and "42_b" stay while "4_c" is deleted; an empty collection deletes every
     * file.
     */
    public void removeStaleWidgetImages(Context context, Collection<String> currentWidgets) {
        File imagesDir = new File(context.getExternalFilesDir(null), "widget");

        int removed = 0;
        int retained = 0;
        if (imagesDir.exists()) {
            File[] images = imagesDir.listFiles();
            for (File f : images) {
                boolean widgetNotFound = true;
                for (String cw : currentWidgets) {
                    if (f.getName().startsWith(cw + FILE_SEP)) {
                        widgetNotFound = false;
                        break;
                    }
                }

                if (widgetNotFound) {
                    sLog.w("removing image file for stale widget ", f.getAbsolutePath());
                    f.delete();
                    removed += 1;
                } else {
                    sLog.d("retaining image file for widget ", f.getAbsolutePath());
                    retained += 1;
                }
            }
            sLog.i("stale widget image file cleanup: ", removed, " removed, ", retained, " retained");
        }
    }

    private String widgetKey(String url) {
        return fWidgetFilePrefix + FeedlyWidgetUtils.shaHash(url);
    }

    /**
     * Clears the preferences first, then removes the backing XML and its .bak from the app's
     * shared_prefs folder, built from the package name.
     */
    public void delete(Context ctx) {
        checkAccess();
        sLog.i("deleting widget[", fWidgetId, "]");
        persist(fPrefs.edit().clear());
        File prefsXml = new File("/data/data/" + ctx.getPackageName() + "/shared_prefs/widget_" + fWidgetId + ".xml");
        prefsXml.delete();
        File prefsBak = new File("/data/data/" + ctx.getPackageName() + "/shared_prefs/widget_" + fWidgetId + ".bak");
        prefsBak.delete();

        File imagesDir = new File(ctx.getExternalFilesDir(null), "widget");
        if (imagesDir.exists()) {
            File[] images = imagesDir.listFiles();
            // Removes every image carrying this widget's prefix, whether current or stale.
            for (File f : images) {
                if (f.getName().startsWith(fWidgetFilePrefix)) {
                    f.delete();
                }
            }
        }

        FeedlyWidgetData cfgWidget = getSharedWidgetData(ctx);
        Set<String> widgets = cfgWidget.getSet("widgetIds");
        // When no set exists, nothing is pruned. Otherwise the remaining ids decide which images
        // survive.
        if (widgets != null) {
            widgets.remove(String.valueOf(fWidgetId));
            cfgWidget.putSet("widgetIds", widgets);
            removeStaleWidgetImages(ctx, widgets);
        }
        sLog.i("widgets = ", widgets);

        // Evicts the cached instance, so a later getWidgetData for this id builds a fresh one with
        // empty state.
        sWidgetData.delete(fWidgetId);
    }

    /**
     * Joins the values with "~~" and trims the trailing separator. {"7","42"} becomes "7~~42" in
     * HashSet iteration order, and an empty set is stored as "", which getSet reads back as null.
     */
    private void putSet(String key, Set<String> set) {
        checkAccess();
        SharedPreferences.Editor editor = fPrefs.edit();
        sLog.e("putSet:", key, ": ", set);
        StringBuilder buff = new StringBuilder();
        if (!set.isEmpty()) {
            for (String val : set) {
                buff.append(val).append("~~");
            }
            buff.delete(buff.length() - 2, buff.length());
        }
        persist(editor.putString(key, buff.toString()));
    }

    /**
     * Returns a new HashSet, so callers may change it freely before calling putSet.
     */
    private Set<String> getSet(String key) {
        checkAccess();
        String val = fPrefs.getString(key, null);
        if (val == null || val.length() == 0) {
            return null;
        }

        Set<String> result = new HashSet<>();
        for (String s : val.split("~~")) {
            result.add(s);
        }

        return result;
    }

    /**
     * The body is empty, so calls to it, and to checkBackgroundAccess below, have no effect.
     */
    private static void checkAccess() {
    }

    private static void checkBackgroundAccess() {
    }

    /**
     * Every write goes through apply. It updates the in-memory preferences at once and writes to
     * disk in the background, so a following read in this process sees the new value.
     */
    private static void persist(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
