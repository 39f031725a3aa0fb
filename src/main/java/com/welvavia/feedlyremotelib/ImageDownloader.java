/*
 * Downloads one image in the background and reports the outcome through a local broadcast.
 * onPreExecute may cancel the task through the options' check. Otherwise doInBackground builds
 * either an edge cache URL or a resize request. The resize request lists the entry's image URLs,
 * dropping any that contain an exclusion substring and rewriting the rest with processUrl. The
 * bytes are fetched with HttpUtil.doRequest and wrapped in an ImageDownloadedMessage keyed by
 * category and entry id, which is broadcast whether or not the fetch succeeded.
 */
package com.welvavia.feedlyremotelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavia.feedlyremotelib.message.ImageDownloadedMessage;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class ImageDownloader extends FeedlyAsyncTask<Void, Void, Void> {
  private static final Logger sLog = Logger.getLogger("rview.image.downloader");

  // URLs matching these patterns will be excluded from the list of urls sent to feedly
  private static final List<String> URL_EXCLUSIONS = Arrays.asList("feedproxy", "feedburner", "/~",
      "feeds.wordpress.com", "stats.wordpress.com", "googleadservices.com", "feedads", "tweet-this", "fmpub", "-ads", "_ads",
      "pheedo", "zemanta", "u.npr.org/iserver", "openx.org", "slashdot-it", "smilies",
      "/ico-", "commindo-media.de", "creatives.commindo-media", "doubleclick.net", "i.techcrunch", "adview", "/feed.gif",
      ".ads.", "/avw.php", "wp-digg-this", "feed-injector", "/plugins/","tweetmeme.com","_icon_",
      "/ad-", "share-buttons", "feedsportal.com", "buysellads", "holstee", "musictapp",
      "/ad_", "/button/", "donate.png", "/sponsors/",
      "googlesyndication.com", "/pagead", "/adx","feedburner.com/~ff"
      );

  private final Context fCtx;
  private ImageDownloadOptions fOptions;

  public ImageDownloader(Context ctx, ImageDownloadOptions opt) {
    fCtx = ctx;
    fOptions = opt;
  }

  /**
   * Runs before doInBackground; a false answer from the check cancels the task, so the background
   * step only logs and sends no broadcast.
   */
  @Override protected void onPreExecute() {
    if (fOptions.getDownloadCheck() != null && !fOptions.getDownloadCheck().doDownload()) {
      cancel(true);
    }
  }

  @Override
  protected Void doInBackground(Void... params) {
    // A cancelled task returns without broadcasting, so listeners receive nothing for it.
    if (isCancelled()) {
      sLog.w("rview[", fOptions.getDownloadCategory(), "] cancelled");
    } else {
      sLog.w("rview[", fOptions.getDownloadCategory(), "] downloading image for ", fOptions.getEntryId());
      StringBuilder url = null;
      byte[] image = null;
      String contentType = null;
      try {
        // The edge cache form takes a single size, the larger side; e.g. width 300 and height 200
        // append "=s300".
        if (fOptions.getEdgeCacheUrl() != null) {
          url = new StringBuilder(fOptions.getEdgeCacheUrl());
          url.append("=s").append(Math.max(fOptions.getWidth(), fOptions.getHeight()));
        } else {
          // Otherwise a resize request is built against feedly's visuals host, with the scheme
          // taken from the options' SSL flag.
          url = new StringBuilder(fOptions.getUseSsl() ? "https" : "http").append("://visuals0.feedly.com/v1/resize");
          url.append("?widget=true&key=").append(URLEncoder.encode(fOptions.getEntryId(), "UTF-8"));
          // Width and height are joined as WxH, e.g. 300x200; a non-default flex of 1.5 makes it
          // 300x200!1.5.
          url.append("&sizes=").append(fOptions.getWidth()).append("x").append(fOptions.getHeight());

          if (fOptions.getFlex() != 1f) {
            url.append("!").append(fOptions.getFlex());
          }

          if (fOptions.getEntryUrl() != null) {
            url.append("&pageUrl=").append(URLEncoder.encode(fOptions.getEntryUrl(), "UTF-8"));
          }

          List<String> imageUrls = fOptions.getImageUrls();
          if (imageUrls != null && !imageUrls.isEmpty()) {
            for (String imageUrl : imageUrls) {
              boolean exclude = false;
              // check the exclusion list
              for (String e : URL_EXCLUSIONS) {
                exclude = imageUrl.contains(e);
                if (exclude) {
                  break;
                }
              }

              if (!exclude) {
                // Each kept URL becomes its own url parameter, in list order, after processUrl has
                // rewritten it.
                url.append("&url=").append(URLEncoder.encode(processUrl(imageUrl), "UTF-8"));
              } else {
                sLog.d("excluding image url ", imageUrl);
              }

            }
          }
        }

        sLog.d("image url: ", url);
        RemoteRequest req = new RemoteRequest();
        // The image request is sent without authentication and asks for the raw bytes.
        req.setAuthRequired(false);
        req.setMethod(RemoteRequest.EMethod.GET);
        req.setOutputFormat(RemoteRequest.EOutputFormat.BYTES);
        req.setUrl(url.toString());
        RemoteResponse resp = HttpUtil.doRequest(req);
        image = resp.getBytes();
        // Bodies shorter than 1000 bytes are treated as no image: image is set to null and no
        // content type is reported.
        if (image.length < 1000) {
          image = null;
        } else {
          contentType = resp.getContentType();
        }
      } catch (Exception e) {
        sLog.w("rview[", fOptions.getDownloadCategory(), "]: could not retrieve data from ", url, e);
      }
      ImageDownloadedMessage msg = new ImageDownloadedMessage(fOptions.getDownloadCategory(), fOptions.getEntryId(), image, contentType);

      Intent i = new Intent();
      i.setAction(RemoteViewUtils.INTENT_REMOTE_DATA);
      // The download category becomes the intent category, so receivers for REMOTE_DATA can filter
      // to their own downloads.
      i.addCategory(fOptions.getDownloadCategory());
      i.putExtra(RemoteViewUtils.INTENT_EXTRA_MSG, msg);
      if (fOptions.getExtra() != null) {
        i.putExtra(RemoteViewUtils.INTENT_EXTRA_EXTRA, fOptions.getExtra());
      }
      LocalBroadcastManager.getInstance(fCtx).sendBroadcast(i);
    }
    return null;
  }

  /**
   * Perform any URL-specific processing. For example, for techcrunch urls the w, h and crop query parameters are dropped.
   */
  @SuppressLint("NewApi")
  private String processUrl(String imageUrl) {
    // Any exception during the rewrite falls through to return the URL as it was given.
    try {
      if (imageUrl.contains("tctechcrunch")) {
        // we assume anything matching that pattern is tctechcrunch
        String[] parts = imageUrl.split("\\?");
        // Only URLs with a query part are rebuilt; the scheme, authority and path are copied as
        // they are.
        if (parts.length > 1) {
          Uri uri = Uri.parse(imageUrl);
          Uri.Builder builder = new Uri.Builder();
          builder.scheme(uri.getScheme());
          builder.authority(uri.getAuthority());
          builder.path(uri.getPath());
          // getQueryParameterNames exists only from API 11, so on those platforms every parameter
          // except w, h and crop is kept with all its values; e.g. "…/p.jpg?w=300&crop=1&q=80"
          // becomes "…/p.jpg?q=80".
          if (RemoteViewUtils.sIsApi11) {
            for (String p : uri.getQueryParameterNames()) {
              if (!p.equals("w") && !p.equals("h") && !p.equals("crop")) {
                for (String v : uri.getQueryParameters(p)) {
                  builder.appendQueryParameter(p, v);
                }
              }
            }
          } else {
            // On older platforms the parameters cannot be listed, so the query is kept whole only
            // when none of w, h or crop is present, and is otherwise dropped entirely.
            if (uri.getQueryParameter("crop") == null && uri.getQueryParameter("w") == null && uri.getQueryParameter("h") == null) {
              builder.query(uri.getQuery());
            }
          }
          imageUrl = builder.build().toString();
        }
      }
    } catch (Exception e) {}
    return imageUrl;
  }

  public interface IPreExecuteCheck {
    public boolean doDownload();
  }

}
