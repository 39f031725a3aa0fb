/*
 * Serializable holder for an entry image's two URLs. It is written to and read from JSON under the
 * keys url and edgeCacheUrl.
 */
package com.welvavia.feedly.widget.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry's lead image: its URL and, when the server has one, its edge-cache URL.
 */
public class FeedlyEntryVisual implements Serializable {
  private String fUrl;
  private String fEdgeCacheUrl;

  public String getUrl() {
    return fUrl;
  }

  public String getEdgeCacheUrl() {
    return fEdgeCacheUrl;
  }

  public JSONObject toJson() {
    try {
      JSONObject result = new JSONObject();
      // With a null field, put removes the key instead of storing it. fromJson's null default then
      // reads that key back as null.
      result.put("url", fUrl);
      result.put("edgeCacheUrl", fEdgeCacheUrl);
      return result;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public static FeedlyEntryVisual fromJson(final JSONObject json) {
    FeedlyEntryVisual result = new FeedlyEntryVisual();
    result.fUrl = json.optString("url", null);
    result.fEdgeCacheUrl = json.optString("edgeCacheUrl", null);
    return result;
  }
}
