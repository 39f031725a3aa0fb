/*
 * Stores one downloaded image for a widget entry and tells the widget it is loaded, in three
 * steps. Before running, the task cancels itself unless the widget is configured and the entry is
 * still LOADING. In the background it writes the bytes to a file if it wasn't cancelled and there
 * are any. Afterwards it checks the entry again: if it is still LOADING, the file name is
 * attached, the list is saved and INTENT_ENTRY_LOADED is broadcast; otherwise the entry's files
 * are cleaned up.
 */
package com.welvavia.feedly.widget;

import android.content.Context;
import android.content.Intent;

import com.welvavia.feedlyremotelib.FeedlyAsyncTask;
import com.welvavia.feedlyremotelib.Logger;
import com.welvavia.feedlyremotelib.entry.EFeedlyEntryState;
import com.welvavia.feedlyremotelib.entry.FeedlyEntry;

import java.util.LinkedList;
import java.util.List;

public class ImageWriter extends FeedlyAsyncTask<Void, Void, Void> {
    private static final Logger sLog = Logger.getLogger("widget.image.writer");

    private final byte[] fImage; // image may be null if there was no image available
    private final String fEntryId;
    private final int fWidgetId;
    private final Context fCtx;

    /**
     * Written by the background step and read by onPostExecute, hence volatile; it stays null when
     * nothing was written.
     */
    private volatile String fName;

    public ImageWriter(Context ctx, int widgetId, String entryId, byte[] image) {
        fCtx = ctx;
        fWidgetId = widgetId;
        fEntryId = entryId;
        fImage = image;
    }

    // cause this image writer to be cancelled if there isn't a corresponding live entry.
    @Override
    protected void onPreExecute() {
        FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, fWidgetId);
        // Cancels by default, so an unconfigured widget, a missing entries list or an unknown
        // entry id all cancel.
        boolean cancel = true;
        if (FeedlyWidgetUtils.isConfigured(fCtx, fWidgetId)) {
            List<FeedlyEntry> entries = data.getFeedlyEntries();
            if (entries != null) {
                for (FeedlyEntry e : entries) {
                    if (e.getId().equals(fEntryId)) {
                        // An entry that has left LOADING already has its image or was dropped, so
                        // the new image is stale.
                        if (e.getState() == EFeedlyEntryState.LOADING) {
                            cancel = false;
                        }
                        break;
                    }
                }
            }
        }
        if (cancel) {
            cancel(true);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isCancelled()) {
            sLog.w("widget[", fWidgetId, "]: stale image not written for ", fEntryId);
        } else {
            if (fImage != null) {
                sLog.w("widget[", fWidgetId, "]: writing image for ", fEntryId, ": ", fImage.length, " bytes");
                FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, fWidgetId);
                // writeImageFile returns the name that onPostExecute attaches to the entry.
                fName = data.writeImageFile(fCtx, fEntryId, fImage);
            } else {
                sLog.w("widget[", fWidgetId, "]: no image for ", fEntryId);
            }
        }
        return null;
    }

    // attach the written image to its entry and notify the widget, or clean up if the entry is no longer loading.
    @Override
    protected void onPostExecute(Void result) {
        try {
            FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, fWidgetId);
            LinkedList<FeedlyEntry> entries = data.getFeedlyEntries();
            // The list is read again because it may have changed while the file was being written.
            if (entries != null) {
                for (FeedlyEntry e : entries) {
                    if (e.getId().equals(fEntryId)) {
                        if (e.getState() == EFeedlyEntryState.LOADING) {
                            // The name may be null when there was no image or the task was
                            // cancelled; the entry is still reported loaded.
                            e.setImageLocation(fName);
                            data.setFeedlyEntries(entries);
                            // update the entity, write the entry back to the prefs manager and notify the widget that an image is loaded
                            Intent intent = FeedlyWidgetUtils.buildIntent(FeedlyWidgetProvider.class, fCtx, fWidgetId, FeedlyWidgetUtils.INTENT_ENTRY_LOADED);
                            intent.putExtra(FeedlyWidgetUtils.EXTRA_ENTRY_ID, fEntryId);
                            sLog.w("widget[", fWidgetId, "]: loaded entry[", fEntryId, "]: ", e.getTitle());
                            fCtx.sendBroadcast(intent);
                        } else {
                            sLog.w("widget[", fWidgetId, "]: ignoring saved image for entry ", fEntryId, ", state = ", e.getState());
                            // The entry left LOADING in the meantime, so the files written for it
                            // are removed.
                            data.cleanup(fCtx, fEntryId);
                        }
                        break;
                    }
                }
            } else {
                sLog.w("widget[", fWidgetId, "]entry[", fEntryId, "]: image written but entries is null!!");
            }
        } catch (Exception e) {
            sLog.e("widget[", fWidgetId, "]:error notifying widget", e);
        }
    }
}
