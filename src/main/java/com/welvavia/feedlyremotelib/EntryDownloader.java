/*
 * Fetches one page of a feedly stream on a background thread and reports the outcome through a
 * local broadcast. doInBackground calls downloadArticles, which checks for a session, expands
 * "user/-/" stream ids with the session's feedly id, builds the contents URL from
 * EntryDownloadOptions and runs a GET through HttpUtil. processResponse turns the JSON "items"
 * into FeedlyEntry objects, dropping blank titles, filtering alternate links, flagging favorites
 * and collecting image URLs. Success and failure both end in the same kind of broadcast, carrying
 * either the entry list or an error code from RemoteViewUtils.
 */
package com.welvavia.feedlyremotelib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.welvavia.feedlyremotelib.entry.FeedlyEntry;
import com.welvavia.feedlyremotelib.entry.FeedlyEntryAlternate;
import com.welvavia.feedlyremotelib.entry.FeedlyEntryEnclosure;
import com.welvavia.feedlyremotelib.entry.LabeledItem;
import com.welvavia.feedlyremotelib.message.EntriesDownloadedMessage;
import com.welvavia.nanohtml.HTMLDoc;
import com.welvavia.nanohtml.HTMLNode;
import com.welvavia.nanohtml.HTMLParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads stream entries from feedly given input parameters.
 */
public class EntryDownloader extends FeedlyAsyncTask<Void, Void, Void> {
    private static final Logger sLog = Logger.getLogger("rview.entry.downloader");
    /**
     * Substrings matched against alternate link hrefs; any alternate whose href contains one of
     * them is dropped in processResponse.
     */
    private static final Set<String> IGNORED_URLS = new HashSet<String>(Arrays.asList("ads.pheedo", "cnn.com/video"));
    private final Context fCtx;
    private final EntryDownloadOptions fOptions;

    public EntryDownloader(Context ctx, EntryDownloadOptions opt) {
        fCtx = ctx;
        fOptions = opt;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        sLog.i("download[", fOptions.getDownloadCategory(), "]: retrieving data");
        downloadArticles();
        return null;
    }

    /**
     * Download a single page worth of articles and broadcast them in an Intent
     */
    private void downloadArticles() {
        // build the options for the data load
        EntriesDownloadedMessage msg;
        // streamId is reassigned below when it uses the "user/-/" shorthand, and its final value
        // is what the error mapper receives.
        String streamId = fOptions.getStreamId();
        final String dcat = fOptions.getDownloadCategory();
        try {
            // if it is an authenticated user stream then require we are logged in
            final boolean authRequired = streamId.startsWith("user/");
            if (authRequired && fOptions.getSession() == null) {
                sLog.e("auth required but not provided");
                // A missing session is reported as error code 2, the same code EntryTagger sends
                // in this case, and no network call is made.
                msg = new EntriesDownloadedMessage(dcat, (byte) 2);
            } else {
                // if the URL starts with user/-/ then substitute - with our feedly id
                if (streamId.startsWith("user/-/")) {
                    // substring(6) keeps everything after "user/-", so
                    // "user/-/category/global.all" becomes "user/" + feedlyId +
                    // "/category/global.all".
                    streamId = "user/" + fOptions.getSession().getFeedlyId() + streamId.substring(6);
                }
                String url = "%s://cloud.feedly.com/v3/%s/%s/contents?count=%d&unreadOnly=%s&ck=%d&ct=feedly.%s";
                url = String.format(url, fOptions.getUseSsl() ? "https" : "http", fOptions.getMix() ? "mixes" : "streams", URLEncoder.encode(streamId, "UTF-8"), fOptions.getCount(), fOptions.getUnreadOnly(), new Date().getTime(), fOptions.getDownloadCategory());
                // perform the actual URL request
                RemoteRequest req = new RemoteRequest();
                req.setMethod(RemoteRequest.EMethod.GET);
                req.setSession(fOptions.getSession());
                req.setUrl(url);
                // Marking the request as authenticated makes HttpUtil add the token header, switch
                // the URL to https and refresh and retry once after a 401, but only when a session
                // is present.
                req.setAuthRequired(true);
                // STRING output is required because the body is read with getString on the next
                // line.
                req.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
                final String response = HttpUtil.doRequest(req).getString();
                // interpret the output from the URL
                List<FeedlyEntry> entries = processResponse(response);
                msg = new EntriesDownloadedMessage(dcat, entries);
            }
        } catch (Exception ex) {
            // Any failure, such as HTTP errors, a response without "items" or a null stream id,
            // becomes an error type chosen by RemoteViewUtils, with the stream id passed along for
            // context.
            msg = new EntriesDownloadedMessage(dcat, RemoteViewUtils.remoteErrorType(ex, fOptions.getDownloadCategory(), streamId));
        }
        // The intent is addressed by action plus the download category, so a receiver must list
        // that category in its filter to get this result.
        Intent i = new Intent();
        i.setAction(RemoteViewUtils.INTENT_REMOTE_DATA);
        i.addCategory(fOptions.getDownloadCategory());
        i.putExtra(RemoteViewUtils.INTENT_EXTRA_MSG, msg);
        // The caller's optional Serializable payload is attached only when set and travels with
        // the result to the receiver.
        if (fOptions.getExtra() != null) {
            i.putExtra(RemoteViewUtils.INTENT_EXTRA_EXTRA, fOptions.getExtra());
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(fCtx);
        broadcastManager.sendBroadcast(i);
        sLog.d("sending entries downloaded message");
    }

    /**
     * Takes the stringified output from HTTP call and converts into a list of FeedlyEntry objects
     */
    private List<FeedlyEntry> processResponse(String response) throws JSONException {
        sLog.v(response);
        JSONObject json = new JSONObject(response);

        // A response without an "items" array throws JSONException here, which aborts the whole
        // page and surfaces as an error message in downloadArticles.
        JSONArray entriesJson = json.getJSONArray("items");
        List<FeedlyEntry> entries = new ArrayList<FeedlyEntry>();
        for (int i = 0; i < entriesJson.length(); i++) {
            // Each item is parsed in its own try block, so one malformed item is skipped while the
            // rest of the page is kept; JSON errors are dropped silently and other exceptions are
            // logged with the item index.
            try {
                final JSONObject entryJson = entriesJson.getJSONObject(i);
                String id = entryJson.getString("id");
                int idx = id.lastIndexOf('/');
                if (idx > 0) {
                    id = id.substring(idx + 1);
                }
                FeedlyEntry entry = FeedlyEntry.fromJson(entryJson);
                // Titles arrive as HTML, so entities are decoded to plain text first, e.g.
                // "Q&amp;A" becomes "Q&A"; an item whose decoded title is blank is not added.
                entry.setTitle(Html.fromHtml(entry.getTitle()).toString());
                if (!entry.getTitle().trim().equals("")) {
                    // chop any alternate urls that are known bad ones
                    List<FeedlyEntryAlternate> alternates = entry.getAlternate();
                    List<FeedlyEntryAlternate> keptAlternates = new ArrayList<FeedlyEntryAlternate>();
                    // The loop bound falls back to 0, so a missing alternate list is tolerated;
                    // alternates with a null href are dropped along with the ignored ones.
                    for (int j = 0, numAlternates = alternates != null ? alternates.size() : 0; j < numAlternates; j++) {
                        FeedlyEntryAlternate alternate = alternates.get(j);
                        String href = alternate.getHref();
                        if (href != null) {
                            boolean ignore = false;
                            for (String ignoreUrl : IGNORED_URLS) {
                                if (href.contains(ignoreUrl)) {
                                    sLog.d("ignoring alternate - bad url ", href, " ", metaInfo(entryJson));
                                    ignore = true;
                                    break;
                                }
                            }
                            if (!ignore) {
                                keptAlternates.add(alternate);
                            }
                        }
                    }
                    // A null alternate list stays null rather than being replaced by an empty one.
                    if (alternates != null) {
                        entry.setAlternate(keptAlternates);
                    }
                    // set the favorite bit
                    List<LabeledItem> categories = entry.getCategories();
                    for (int j = 0, numCats = categories != null ? categories.size() : 0; j < numCats; j++) {
                        // Any category id ending in "/global.must" marks the entry as a favorite;
                        // further matches change nothing.
                        if (categories.get(j).getId().endsWith("/global.must")) {
                            entry.setFavorite(true);
                        }
                    }
                    // collect image urls from the enclosures, then up to five from the article body
                    List<String> imageUrls = new ArrayList<String>();
                    if (entry.getEnclosure() != null) {
                        for (FeedlyEntryEnclosure enc : entry.getEnclosure()) {
                            // Only enclosures whose type starts with "image" in any letter case,
                            // such as "Image/JPEG", count as pictures.
                            if (enc.getHref() != null && enc.getType() != null && enc.getType().toLowerCase().startsWith("image")) {
                                imageUrls.add(enc.getHref());
                            }
                        }
                    }
                    String body = null;
                    // Full content takes priority over the summary; an item with neither
                    // contributes no body images.
                    if (entryJson.has("content")) {
                        body = entryJson.getJSONObject("content").getString("content");
                    } else if (entryJson.has("summary")) {
                        body = entryJson.getJSONObject("summary").getString("content");
                    }
                    if (body != null) {
                        HTMLParser parser = new HTMLParser();
                        HTMLDoc htmlDoc = parser.parse(body);
                        for (HTMLNode imgNode : htmlDoc.getElementsByTag("img")) {
                            final String src = imgNode.getAttr("src");
                            // Sources containing "pheedo" or "adsrvr" are skipped. The size check
                            // counts enclosure images too: with 2 enclosure images at most 3 body
                            // images are added, and with 5 or more, one body image is added before
                            // the loop stops.
                            if (src != null && !src.contains("pheedo") && !src.contains("adsrvr")) {
                                imageUrls.add(src);
                                if (imageUrls.size() >= 5) {
                                    break;
                                }
                            }
                        }
                    }
                    // The image list is set only when at least one URL was found, so entries
                    // without pictures keep whatever fromJson gave them.
                    if (!imageUrls.isEmpty()) {
                        entry.setImageUrls(imageUrls);
                    }

                    // only add the entry if has a title
                    entries.add(entry);
                }
            } catch (Exception ex) {
                if (!(ex instanceof JSONException)) {
                    sLog.w("error processing element ", i, ex);
                }
            }
        }
        return entries;
    }

    /**
     * Turns a publish date into a compact age for log lines, with limits of 5 minutes, 1 hour, 1
     * day, 30 days and 365 days and integer division truncating. Example: 90 minutes is 5,400,000
     * ms, past the hour limit, and 5,400,000 / 3,600,000 = 1 gives "1h"; 45 days divided by the
     * 30-day month gives 1, "1mon".
     */
    private String ageInfo(Date published) {
        String ageInfo = "null";
        if (published == null) {
            ageInfo = "null";
        } else {
            long ageDiff = (System.currentTimeMillis() - published.getTime());
            if (ageDiff < 300000L) {
                ageInfo = "moments ago";
            } else if (ageDiff < 3600000L) {
                ageDiff /= 60000L;
                ageInfo = (int) ageDiff + "min";
            } else if (ageDiff < 86400000L) {
                ageDiff /= 3600000L;
                ageInfo = (int) ageDiff + "h";
            } else if (ageDiff < 2592000000L) {
                ageDiff /= 86400000L;
                ageInfo = (int) ageDiff + "d";
            } else if (ageDiff < 31536000000L) {
                ageDiff /= 2592000000L;
                ageInfo = (int) ageDiff + "mon";
            } else {
                ageDiff /= 31536000000L;
                ageInfo = (int) ageDiff + "y";
            }
        }
        return ageInfo;
    }

    /**
     * Builds the log context for a skipped alternate; "published" is treated as seconds and
     * multiplied by 1000, and the first missing field ends the string early while keeping what was
     * already appended.
     */
    private String metaInfo(JSONObject json) {
        StringBuilder b = new StringBuilder();
        try {
            b.append(json.getString("title"));
            b.append(" ").append(ageInfo(new Date(json.getLong("published") * 1000L)));
            b.append(" ").append(json.getString("id"));
        } catch (Exception ignored) {
        }
        return b.toString();
    }

    private String metaInfo(FeedlyEntry e) {
        StringBuilder b = new StringBuilder();
        if (e.getTitle().length() > 20) {
            b.append(e.getTitle().substring(0, 17)).append("...");
        } else {
            b.append(e.getTitle());
        }
        b.append("(");
        if (e.getOrigin().getTitle().length() > 20) {
            b.append(e.getOrigin().getTitle().substring(0, 17)).append("...");
        } else {
            b.append(e.getOrigin().getTitle());
        }
        if (e.getFavorite()) {
            b.append("*");
        }
        b.append(") score:").append(e.score());
        b.append(" e:").append(e.getEngagement());
        b.append(" p:").append(ageInfo(e.getPublished()));
        b.append(" id:").append(e.getId());
        b.append(" r:").append(e.getRead());
        return b.toString();
    }
}
