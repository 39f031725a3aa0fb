/*
 * Turns download replies from feedly-remotelib into widget state: onReceive reads the message
 * type, stores the context and widget id in fields, then hands off to the entries or the image
 * handler, which both read those fields. The entries handler merges the downloaded entries into
 * the widget's stored list, requests one image per added entry through fDataService, saves the
 * list and position, sets the widget state and always broadcasts a refresh. Each image reply
 * becomes an ImageWriter task, which stores the bytes and attaches them to the entry. The service
 * keeps a single shared instance, so these fields are overwritten by each broadcast.
 */
package com.welvavia.feedly.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvavia.feedlyremotelib.ImageDownloadOptions;
import com.welvavia.feedlyremotelib.Logger;
import com.welvavia.feedlyremotelib.RemoteViewDataService;
import com.welvavia.feedlyremotelib.RemoteViewUtils;
import com.welvavia.feedlyremotelib.entry.EFeedlyEntryState;
import com.welvavia.feedlyremotelib.entry.FeedlyEntry;
import com.welvavia.feedlyremotelib.entry.FeedlyEntryAlternate;
import com.welvavia.feedlyremotelib.message.EntriesDownloadedMessage;
import com.welvavia.feedlyremotelib.message.IRemoteViewMessage;
import com.welvavia.feedlyremotelib.message.ImageDownloadedMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

// The broadcast receiver for data from feedly-remotelib
public class FeedlyWidgetDataReceiver extends BroadcastReceiver {
    private static final Logger sLog = Logger.getLogger("widget.data.receiver");

    /**
     * Issues the image download requests; each reply comes back to this receiver as a type 1
     * message.
     */
    private final RemoteViewDataService fDataService = new RemoteViewDataService();

    /**
     * Set in onReceive before either handler runs; both handlers and the image requests read them
     * instead of taking parameters.
     */
    private Context fContext;
    private int fWidgetId;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        sLog.i(getClass().getName(), " onReceive: ", action);
        if (action.equals(RemoteViewUtils.INTENT_REMOTE_DATA)) {
            IRemoteViewMessage msg = (IRemoteViewMessage)intent.getSerializableExtra(RemoteViewUtils.INTENT_EXTRA_MSG);
            fContext = context;
            // Type 0 is a list of entries and type 1 is one image; any other type is ignored
            // without saving anything.
            if (msg.type() == 0) {
                EntriesDownloadExtra extra = (EntriesDownloadExtra)intent.getSerializableExtra(RemoteViewUtils.INTENT_EXTRA_EXTRA);
                // The extra is the object attached to the request (EntriesDownloadExtra by the
                // service, ImageDownloadExtra below), so it tells which widget this reply belongs
                // to.
                fWidgetId = extra.getWidgetId();
                onEntriesDownloaded((EntriesDownloadedMessage)msg, extra);
            } else if (msg.type() == 1) {
                ImageDownloadExtra extra = (ImageDownloadExtra)intent.getSerializableExtra(RemoteViewUtils.INTENT_EXTRA_EXTRA);
                fWidgetId = extra.getWidgetId();
                onImageDownloaded((ImageDownloadedMessage)msg, extra);
            }
        }
    }

    private void onImageDownloaded(ImageDownloadedMessage msg, ImageDownloadExtra extra) {
        sLog.i(fWidgetId, ": received image event for ", extra.getEntryId(), ". image exists == ", msg.getImage() != null);
        // The image bytes may be null; ImageWriter decides on the shared image executor whether
        // the entry still wants them.
        ImageWriter writer = new ImageWriter(fContext, fWidgetId, extra.getEntryId(), msg.getImage());
        writer.executeOnExecutor(FeedlyWidgetUtils.EXECUTOR_IMAGE_WRITER);
    }

    private void onEntriesDownloaded(EntriesDownloadedMessage msg, EntriesDownloadExtra extra) {
        sLog.i("onEntriesDownloaded");
        FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        EWidgetState state;
        // Status 0 means success and 2 an auth token failure; every other value counts as a
        // download failure.
        if (msg.getStatus() == 0) {
            LinkedList<FeedlyEntry> currEntries = data.getFeedlyEntries();
            List<FeedlyEntry> downloadedEntries = msg.getEntries();
            List<FeedlyEntry> newEntries = new ArrayList<>();
            Set<String> currEntryIds = new HashSet<>();
            // Both sets start with every current id; the loop below removes each id that was
            // downloaded again, so afterwards readCurrentEntryIds holds only the current entries
            // missing from this download.
            Set<String> readCurrentEntryIds = new HashSet<>();
            List<FeedlyEntry> existing = data.getFeedlyEntries();
            if (existing != null) {
                for (FeedlyEntry e : existing) {
                    currEntryIds.add(e.getId());
                    readCurrentEntryIds.add(e.getId());
                }
            }
            for (FeedlyEntry e : downloadedEntries) {
                // Every downloaded object starts in LOADING; in a merge, the ones that duplicate a
                // current entry are never added, so only new entries keep this state in the list.
                e.setState(EFeedlyEntryState.LOADING);
                String id = e.getId();
                // presence in this set indicates that the current state of the entry is unread in the web app.
                if (readCurrentEntryIds.remove(id)) {
                    sLog.d("entry unread in app ", metaInfo(e));
                } else {
                    sLog.d("entry read in app or new", metaInfo(e));
                }
                if (currEntryIds.contains(id)) {
                    sLog.d("discarding entry - already read ", metaInfo(e));
                } else {
                    newEntries.add(e);
                    sLog.v("keeping entry for category ", data.getCategory(), ": ", metaInfo(e));
                }
            }

            List<FeedlyEntry> toAdd = null;
            int currentPos = -1;
            // A null stored list means no entries were saved yet, and the current position stays
            // at -1.
            if (currEntries == null) {
                sLog.i("widget[", fWidgetId, "]: new entries");
                // first time loading entries
                if (downloadedEntries.isEmpty()) {
                    toAdd = null;
                } else {
                    // score the entries
                    FeedlyWidgetUtils.scoreEntries(downloadedEntries, null, !FeedlyWidgetUtils.isSiteWidget(fContext));
                    // Only the first NUM_VISIBLE_CARDS entries after scoring are kept; for
                    // example, with 20 downloaded and 5 visible cards, entries 0 to 4 are added
                    // and 15 are logged as not added.
                    if (downloadedEntries.size() > FeedlyWidgetUtils.NUM_VISIBLE_CARDS) {
                        toAdd  = downloadedEntries.subList(0, FeedlyWidgetUtils.NUM_VISIBLE_CARDS);
                    } else {
                        toAdd = downloadedEntries;
                    }
                    for (FeedlyEntry e : toAdd) {
                        sLog.d("adding ", metaInfo(e));
                    }
                    for (int i = toAdd.size(); i < downloadedEntries.size(); i++) {
                        sLog.d("not adding ", metaInfo(downloadedEntries.get(i)));
                    }
                    // An empty download leaves toAdd null, so nothing is saved below and the
                    // stored list stays null.
                    currEntries = new LinkedList<FeedlyEntry>(toAdd);
                }
            } else { // currEntries != null
                if (downloadedEntries != null) {
                    // append these entries
                    sLog.i("widget[", fWidgetId, "]: merging entries");
                    // The stored position of the article being shown; the steps below keep it
                    // pointing to the same entry.
                    currentPos = data.getCurrentArticlePos();
                    // drop stale entries from the current list and mark the ones no longer unread as read
                    for (int i = currEntries.size()-1; i >= 0; i--) {
                        // The walk goes from the end so that removing index i doesn't shift
                        // entries not yet visited.
                        FeedlyEntry entry = currEntries.get(i);
                        if (!entry.getState().visible()) {
                            FeedlyEntry removed = currEntries.remove(i);
                            sLog.d("discarding stale entry ", metaInfo(removed));
                            // A removal before the current article shifts it down one place; with
                            // currentPos 3, removing index 1 makes it 2.
                            if (i < currentPos) {
                                currentPos--;
                            }
                        } else {
                            // A visible entry missing from this download is no longer unread, so
                            // it is flagged read but kept.
                            if (readCurrentEntryIds.contains(entry.getId())) {
                                sLog.d("mark entry as read ", metaInfo(entry));
                                entry.setRead(true);
                            }
                        }
                    }
                    // total list of entries is all current entries + all entries downloaded that aren't duplicates
                    List<FeedlyEntry> allEntries = new ArrayList<FeedlyEntry>();
                    Set<String> entryIds = new HashSet<String>();

                    for (FeedlyEntry entry : currEntries) {
                        allEntries.add(entry);
                        entryIds.add(entry.getId());
                    }
                    // allEntryIds covers current and new ids, so removeStaleImages keeps the image
                    // files of both.
                    Set<String> allEntryIds = new HashSet<String>(entryIds);
                    for (FeedlyEntry entry : downloadedEntries) {
                        if (!entryIds.contains(entry.getId())) {
                            allEntries.add(entry);
                            allEntryIds.add(entry.getId());
                        }
                    }
                    data.removeStaleImages(fContext, allEntryIds);
                    // Passing the article being shown lets the scoring take it into account; with
                    // no position it gets null.
                    FeedlyEntry currEntry = currentPos < 0 ? null : currEntries.get(currentPos);
                    FeedlyWidgetUtils.scoreEntries(allEntries, currEntry, !FeedlyWidgetUtils.isSiteWidget(fContext));
                    // only add the still loading entries among the first visible cards
                    toAdd = new ArrayList<>();
                    // Counts every entry in allEntries, not only the added ones, so only LOADING
                    // entries within the first NUM_VISIBLE_CARDS places are added.
                    int numEntries = 0;
                    for (FeedlyEntry e : allEntries) {
                        if (e.getState() == EFeedlyEntryState.LOADING) {
                            toAdd.add(e);
                            sLog.d("adding ", metaInfo(e));
                        }
                        numEntries++;
                        if (numEntries == FeedlyWidgetUtils.NUM_VISIBLE_CARDS) {
                            break;
                        }
                    }
                    // Each insert goes after the previous one, so the scored order is kept. With
                    // currentPos 2 and toAdd [A, B], the list reads ..., current, A, B.
                    int insertionPos = currentPos+1;
                    sLog.w("widget[", fWidgetId, "]: insertion pos = ", insertionPos, " adding ", toAdd.size(), " new entries");
                    for (FeedlyEntry newEntry : toAdd) {
                        sLog.w("widget[", fWidgetId, "]:inserting ", newEntry.getId(), " ", newEntry.getTitle());
                        currEntries.add(insertionPos++, newEntry);
                    }
                }
            }
            // now, load the images of the added articles
            if (toAdd != null) {
                // Reached on a first load with entries or after any merge; the list and position
                // are saved before any image request goes out.
                data.setFeedlyEntries(currEntries);
                // set the current pos before the images are downloaded
                data.setCurrentArticlePos(currentPos);

                if (!toAdd.isEmpty()) {
                    // Only the first added entry gets the auto-transition flag that came with the
                    // download request.
                    FeedlyEntry first = toAdd.get(0);
                    first.setAutoTransition(extra.getAutoTransition());
                }
                float density = fContext.getResources().getDisplayMetrics().density;
                // Image size in pixels from the density; at density 2 the width is 304*2-5 = 603.
                int width = (int)(304 * density - 5);
                int tileHeight = Math.max(2,
                                          FeedlyWidgetUtils.getTileHeight(fContext, fWidgetId));
                // The tile height is at least 2; with 2 tiles at density 2 the height is
                // (2*88+8)*2-11 = 357.
                int height = (int)(((tileHeight * 88) + 8) * density - 11);
                for (FeedlyEntry e : toAdd) {
                    sLog.d("downloading image for ", metaInfo(e));
                    String url = null;
                    // The page address is the href of the first alternate whose type contains
                    // "html"; it stays null if none does.
                    if (e.getAlternate() != null) {
                        for (FeedlyEntryAlternate alt : e.getAlternate()) {
                            if (alt.getType().contains("html")) {
                                url = alt.getHref();
                                break;
                            }
                        }
                    }

                    // This extra comes back with the image reply and gives onImageDownloaded its
                    // widget and entry ids.
                    ImageDownloadExtra imageExtra = new ImageDownloadExtra();
                    imageExtra.setEntryId(e.getId());
                    imageExtra.setWidgetId(fWidgetId);
                    ImageDownloadOptions opt = new ImageDownloadOptions();
                    opt.setDownloadCategory("homescreen_widget");
                    opt.setEntryId(e.getId());
                    opt.setEntryUrl(url);
                    opt.setImageUrls(e.getImageUrls());
                    opt.setExtra(imageExtra);
                    // Flex 0.5 is only set on screens denser than 1.
                    if (density > 1) {
                        opt.setFlex(0.5f);
                    }
                    opt.setHeight(height);
                    List<String> urls = new ArrayList<>();
                    // Candidate image addresses: the visual's edge-cache url if there is one,
                    // otherwise the visual's url, otherwise the entry's own image urls.
                    if (e.getVisual() != null) {
                        if (e.getVisual().getEdgeCacheUrl() != null) {
                            opt.setEdgeCacheUrl(e.getVisual().getEdgeCacheUrl());
                        } else {
                            urls.add(e.getVisual().getUrl());
                        }
                    } else if (e.getImageUrls() != null) {
                        urls.addAll(e.getImageUrls());
                    }
                    opt.setImageUrls(urls);
                    opt.setSession(null);
                    opt.setWidth(width);
                    fDataService.downloadImage(fContext, opt);
                }
            }
            state = EWidgetState.DATA_LOADED;
        } else if (msg.getStatus() == 2) {
            state = EWidgetState.AUTH_TOKEN_FAILURE;
        } else {
            state = EWidgetState.DOWNLOAD_FAILURE;
        }
        data.setState(state);
        // Putting back the time saved by the service before the request means the
        // CARD_REFRESH_INTERVAL check there doesn't hold off the next attempt after a failure.
        if (state != EWidgetState.DATA_LOADED) {
            // set last_refreshed back to what it was before the load started
            data.setLastRefreshed(new Date(extra.getPrevLastRefreshed()));
        }
        // refresh the views now
        Intent intent = FeedlyWidgetUtils.buildIntent(FeedlyWidgetProvider.class, fContext, fWidgetId, FeedlyWidgetUtils.INTENT_REFRESH);
        // Sent whatever the outcome, so the provider redraws for both loaded data and error
        // states.
        fContext.sendBroadcast(intent);
    }

    /**
     * Builds a log line of title, age and id; any exception is swallowed, so logging never breaks
     * the merge and a partly built string is returned.
     */
    private String metaInfo(FeedlyEntry e) {
        StringBuilder b = new StringBuilder();
        try {
            b.append(e.getTitle());
            b.append(" ").append(ageInfo(e.getPublished()));
            b.append(" ").append(e.getId());
        } catch (Exception ex) {
        }
        return b.toString();
    }

    /**
     * Formats the age of a publish date for the logs; for example 7,200,000 ms gives "2h" and 90
     * days gives 7,776,000,000 / 2,592,000,000 = "3mon".
     */
    private String ageInfo(Date published) {
        String s;
        if (published == null) {
            s = "null";
        } else {
            long delta = System.currentTimeMillis() - published.getTime();
            int q;
            // Under five minutes, including dates in the future whose delta is negative; months
            // count as 30 days and years as 365.
            if (delta < 300000L) {
                s = "moments ago";
            } else if (delta < 3600000L) {
                q = (int)(delta / 60000L);
                s = q + "min";
            } else if (delta < 86400000L) {
                q = (int)(delta / 3600000L);
                s = q + "h";
            } else if (delta < 2592000000L) {
                q = (int)(delta / 86400000L);
                s = q + "d";
            } else if (delta < 31536000000L) {
                q = (int)(delta / 2592000000L);
                s = q + "mon";
            } else {
                q = (int)(delta / 31536000000L);
                s = q + "y";
            }
        }
        return s;
    }
}
