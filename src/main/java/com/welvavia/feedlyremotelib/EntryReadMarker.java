/*
 * Marks a set of entries as read on feedly from a background thread. doInBackground wraps the ids
 * from EntryMarkAsReadOptions in a "markAsRead" JSON body, POSTs it to the markers endpoint
 * through HttpUtil and then broadcasts an EntriesMarkedAsReadMessage under the download category.
 * The message carries 0 when the request returned without throwing, or else the error type
 * RemoteViewUtils derives from the exception.
 */
package com.welvavia.feedlyremotelib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavia.feedlyremotelib.message.EntriesMarkedAsReadMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryReadMarker extends FeedlyAsyncTask<Void, Void, Void> {
    private static final Logger sLog = Logger.getLogger("rview.entry.tagger");
    private final Context fCtx;
    private final EntryMarkAsReadOptions fOptions;

    public EntryReadMarker(Context ctx, EntryMarkAsReadOptions opt) {
        fCtx = ctx;
        fOptions = opt;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        sLog.i("tagger[", fOptions.getDownloadCategory(), "]: marking entries read ", fOptions.getEntryIds());
        final String dcat = fOptions.getDownloadCategory();
        byte code;
        try {
            String url = "%s://cloud.feedly.com/v3/markers?ck=%d&ct=feedly.%s";
            url = String.format(url, fOptions.getUseSsl() ? "https" : "http", System.currentTimeMillis(), fOptions.getDownloadCategory());
            JSONObject json = new JSONObject();
            JSONArray arr = new JSONArray();
            // A null id set throws here and is reported through the catch as an error type; an
            // empty set still sends a request with an empty array.
            for (String entry : fOptions.getEntryIds()) {
                arr.put(entry);
            }
            json.put("action", "markAsRead");
            json.put("type", "entries");
            json.put("entryIds", arr);
            RemoteRequest req = new RemoteRequest();
            // Unlike EntryTagger there is no session check first; with a null session HttpUtil
            // sends the body without an access token.
            req.setAuthRequired(true);
            req.setData(json.toString());
            req.setMethod(RemoteRequest.EMethod.POST);
            // The reply body is read as bytes and discarded; only whether doRequest threw decides
            // the code.
            req.setOutputFormat(RemoteRequest.EOutputFormat.BYTES);
            req.setSession(fOptions.getSession());
            req.setUrl(url);
            HttpUtil.doRequest(req);
            code = 0;
        } catch (Exception ex) {
            code = RemoteViewUtils.remoteErrorType(ex, fOptions.getDownloadCategory(), "mark as read");
        }
        Intent i = new Intent();
        i.setAction(RemoteViewUtils.INTENT_REMOTE_DATA);
        i.addCategory(fOptions.getDownloadCategory());
        i.putExtra(RemoteViewUtils.INTENT_EXTRA_MSG, new EntriesMarkedAsReadMessage(dcat, code));
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(fCtx);
        broadcastManager.sendBroadcast(i);
        return null;
    }
}
