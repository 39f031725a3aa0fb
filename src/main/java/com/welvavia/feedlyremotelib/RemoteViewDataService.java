package com.welvavia.feedlyremotelib;

import android.content.Context;

import com.welvavia.feedlyremotelib.message.UnreadCountMessage;

/**
 * Starts the background tasks that exchange feedly data for remote views.
 */
public class RemoteViewDataService {
  /**
   * Downloads a list of feedly entries.
   * 
   * @param ctx Context
   * @param opt The options for the entries to retrieve
   */
  public void downloadEntries(Context ctx, EntryDownloadOptions opt) {
    EntryDownloader downloader = new EntryDownloader(ctx, opt);

    // Entry downloads, tagging, read marking and unread checks share one serial executor, so they
    // run one at a time in submission order.
    downloader.executeOnExecutor(RemoteViewUtils.EXECUTOR_ENTRY_DOWNLOADER);
  }

  /**
   * Downloads the specified image.
   * 
   * @param ctx The Context
   * @param opt The options for the image to retrieve
   */
  public void downloadImage(Context ctx, ImageDownloadOptions opt) {
    ImageDownloader downloader = new ImageDownloader(ctx, opt);
    // Images use their own serial executor, so a backlog of image fetches does not hold up entry
    // requests, and vice versa.
    downloader.executeOnExecutor(RemoteViewUtils.EXECUTOR_IMAGE_DOWNLOADER);
  }

  /**
   * Sends a request to feedly to tag the entries.
   * 
   * @param ctx The context
   * @param opt The options for tagging the entries
   */
  public void tagEntries(Context ctx, EntryTagOptions opt) {
    EntryTagger tagger = new EntryTagger(ctx, opt);
    tagger.executeOnExecutor(RemoteViewUtils.EXECUTOR_ENTRY_DOWNLOADER);
  }

  
  /**
   * Sends a request to feedly to mark the entries as read.
   * 
   * @param ctx The Context
   * @param opt The options for the entries to mark as read
   */
  public void markEntriesAsRead(Context ctx, EntryMarkAsReadOptions opt) {
    EntryReadMarker marker = new EntryReadMarker(ctx, opt);
    marker.executeOnExecutor(RemoteViewUtils.EXECUTOR_ENTRY_DOWNLOADER);
  }

  
  /**
   * Sends a request to feedly to get the total unread count.
   * 
   * @param ctx The Context
   * @param opt The options for the unread count check
   * @return The background task
   */
  public FeedlyAsyncTask<Void, Void, UnreadCountMessage> checkUnreadCount(Context ctx, UnreadCountOptions opt) {
    UnreadCountChecker checker = new UnreadCountChecker(ctx, opt);

    // Unlike the other methods, this one returns the started task to the caller.
    return checker.executeOnExecutor(RemoteViewUtils.EXECUTOR_ENTRY_DOWNLOADER);
  }
}
