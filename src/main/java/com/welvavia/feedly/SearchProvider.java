/*
 * Serves search suggestions as a read-only content provider backed by SharedStorage, which
 * onCreate opens once. Queries return no cursor and every write method throws, while getType
 * reports the search-suggestion MIME type. Separately, matches scores a subscription JSON object
 * against a query and wraps any hit in a MatchingSubscription, whose ordering is by score.
 */
package com.welvavia.feedly;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welvavia.feedly.widget.Logger;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle searches from the Quick Search Box to return feeds from the db. 
 */
public class SearchProvider extends ContentProvider {
    private final static Logger sLog = Logger.getLogger(SearchProvider.class.getSimpleName());
    /**
     * Assigned in onCreate before open is called, so it can hold a storage object that was never
     * opened when open fails.
     */
    private SharedStorage fStorage; // datasource
    
    /**
     * Column names to be returned to the SearchService
     * 
     * You must include a column named _ID in your cursor that refers to _id in the app's table.
     * 
     */
    private final static String[] COL_NAMES = { 
            "_id",
            "suggest_text_1",
            "suggest_text_2",
            "suggest_text_2_url",
            "suggest_intent_extra_data",
            "suggest_shortcut_id",
    };
    
    /**
     * Returning false on any exception tells the platform the provider failed to load; the error
     * is logged rather than rethrown.
     */
    @Override
    public boolean onCreate() {
        try {
            sLog.w("onCreate");
            fStorage = new SharedStorage(getContext());
            fStorage.open();
            return true;
        } catch (Exception e) {
            sLog.e("error opening db", e);
            return false;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Every URI yields null, so no suggestion rows are ever returned.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        sLog.w("getType");
        // The same suggestion MIME type is reported for every URI.
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update all throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null for no match, otherwise a hit scored by the first rule that applies: title
     * prefix 10000, query right after a non-word character in the website 1000, title substring
     * 100, website substring 10, each doubled for favorites. For query tech, a favorite titled
     * TechCrunch scores 20000, and a non-favorite titled Daily News whose htmlUrl has tech just
     * after a slash scores 1000.
     */
    private MatchingSubscription matches(String query, JSONObject sub) throws JSONException {
        String origTitle = sub.optString("title", null);
        String origWebsite = sub.optString("htmlUrl");
        boolean favorite = sub.optBoolean("favorite");
        if (origWebsite == null) {
            return null;
        }
        String website = origWebsite.toLowerCase();
        boolean ignoreWebsite = false;
        // The bare words com, net and org, as given, skip both website rules and can match only
        // through the title.
        if (query.equals("com") || query.equals("net") || query.equals("org")) {
            ignoreWebsite = true;
        }
        
        int score = -1;
        // A subscription with no title is scored by its lowercased website in both title rules,
        // though the returned hit still carries the missing title as null.
        String title = origTitle != null ? origTitle : website;
        title = title.toLowerCase();
        query = query.toLowerCase();
        
        if (title.startsWith(query)) {
            score = 10000 * (favorite ? 2 : 1);
        } else if (!ignoreWebsite && website.matches(".*\\W" + Pattern.quote(query) + ".*")) {
            score = 1000 * (favorite ? 2 : 1);
        } else if (title.contains(query)) {
            score = 100 * (favorite ? 2 : 1);
        } else if (!ignoreWebsite && website.contains(query)) {
            score = 10 * (favorite ? 2 : 1);
        }
        // score starts at -1, so no matching rule means null; getString throws JSONException when
        // the object has no id.
        return score > 0 ? new MatchingSubscription(sub.getString("id"), origTitle, origWebsite, score) : null;
    }

    private static class MatchingSubscription implements Comparable<MatchingSubscription> {
        private String fId, fTitle, fWebsite;
        private int fScore;
        public MatchingSubscription(String id, String title, String website, int score) {
            fId = id;
            fScore = score;
            fTitle = title;
            fWebsite = website;
        }
        public String feedId() {
            return fId;
        }
        public String title() {
            return fTitle;
        }
        public String website() {
            return fWebsite;
        }
        @Override
        public int compareTo(MatchingSubscription o) {
            // Ascending by score, so a sorted list puts the best hit last; the scores matches
            // produces, at most 20000, are small enough that the subtraction cannot overflow.
            return fScore - o.fScore;
        }
    }

}
