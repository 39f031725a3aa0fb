/*
 * Applies one tag to a set of entries on feedly from a background thread. doInBackground requires
 * a session, expands a "user/-/" tag id with the user's feedly id, and PUTs the entry ids as JSON
 * to that tag's endpoint through HttpUtil. An EntriesSavedMessage is then broadcast under the
 * download category with 0 on success, 2 when no session was given, or the error type
 * RemoteViewUtils picks for the exception.
 */
package com.welvavia.feedlyremotelib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavia.feedlyremotelib.message.EntriesSavedMessage;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryTagger extends FeedlyAsyncTask<Void, Void, Void> {
    private static final Logger sLog = Logger.getLogger("rview.entry.tagger");
    private final Context fCtx;
    private final EntryTagOptions fOptions;

    public EntryTagger(Context ctx, EntryTagOptions opt) {
        fCtx = ctx;
        fOptions = opt;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        sLog.i("tagger[", fOptions.getDownloadCategory(), "]: tagging entries ", fOptions.getEntryIds(), "with ", fOptions.getTagId());
        String tagId = fOptions.getTagId();
        final String dcat = fOptions.getDownloadCategory();
        byte code;
        try {
            // Without a session no request is made and code 2 is broadcast directly.
            if (fOptions.getSession() == null) {
                sLog.e("auth required but not provided");
                code = 2;
            } else {
                // if the URL starts with user/-/ then substitute - with our feedly id
                if (tagId.startsWith("user/-/")) {
                    // As in EntryDownloader, "user/-/global.saved" becomes "user/" + feedlyId +
                    // "/global.saved", since substring(6) keeps everything after "user/-".
                    tagId = "user/" + fOptions.getSession().getFeedlyId() + tagId.substring(6);
                }
                String url = "%s://cloud.feedly.com/v3/tags/%s?ck=%d&ct=feedly.%s";
                // The tag id is URL-encoded because it contains slashes, so it stays a single path
                // segment.
                url = String.format(url, fOptions.getUseSsl() ? "https" : "http", URLEncoder.encode(tagId, "UTF-8"), System.currentTimeMillis(), fOptions.getDownloadCategory());
                JSONObject json = new JSONObject();
                JSONArray arr = new JSONArray();
                for (String entry : fOptions.getEntryIds()) {
                    arr.put(entry);
                }
                json.put("entryIds", arr);
                RemoteRequest req = new RemoteRequest();
                req.setAuthRequired(true);
                req.setData(json.toString());
                req.setMethod(RemoteRequest.EMethod.PUT);
                req.setOutputFormat(RemoteRequest.EOutputFormat.BYTES);
                req.setSession(fOptions.getSession());
                req.setUrl(url);
                HttpUtil.doRequest(req);
                code = 0;
            }
        } catch (Exception ex) {
            // tagId is the expanded form when the substitution already ran; a null tag id also
            // lands here through the startsWith call.
            code = RemoteViewUtils.remoteErrorType(ex, fOptions.getDownloadCategory(), tagId);
        }
        Intent i = new Intent();
        i.setAction(RemoteViewUtils.INTENT_REMOTE_DATA);
        i.addCategory(fOptions.getDownloadCategory());
        i.putExtra(RemoteViewUtils.INTENT_EXTRA_MSG, new EntriesSavedMessage(dcat, code));
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(fCtx);
        broadcastManager.sendBroadcast(i);
        return null;
    }
}
