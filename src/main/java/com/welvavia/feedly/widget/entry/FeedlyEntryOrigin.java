/*
 * Holds where a feed entry came from (stream id, title, page URL) and converts it to and from
 * org.json objects under the keys streamId, title and htmlUrl. fromJson reads each key with
 * optString, so an absent key leaves its field null instead of failing, and JSON errors are
 * rethrown unchecked.
 */
package com.welvavia.feedly.widget.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that represents a Feedly remote API Entry Origin.
 */
public class FeedlyEntryOrigin implements Serializable {
   private String fStreamId;

   private String fTitle;

   private String fHtmlUrl;

   public String getStreamId() {
      return fStreamId;
   }

   public void setStreamId(String streamId) {
      this.fStreamId = streamId;
   }

   public String getTitle() {
      return fTitle;
   }

   public void setTitle(String title) {
      this.fTitle = title;
   }

   public String getHtmlUrl() {
      return fHtmlUrl;
   }

   public void setHtmlUrl(String htmlUrl) {
      this.fHtmlUrl = htmlUrl;
   }

   public JSONObject toJson() {
      try {
         JSONObject json = new JSONObject();
         json.put("streamId", fStreamId);
         json.put("title", fTitle);
         json.put("htmlUrl", fHtmlUrl);

         return json;
      } catch (JSONException ex) {
         // Wrapped so toJson declares no checked exception.
         throw new RuntimeException(ex);
      }
   }

   public static FeedlyEntryOrigin fromJson(JSONObject json) {
      FeedlyEntryOrigin o = new FeedlyEntryOrigin();

      // A null default, not an empty string, lets callers tell a missing key from an empty value.
      o.setHtmlUrl(json.optString("htmlUrl", null));
      o.setStreamId(json.optString("streamId", null));
      o.setTitle(json.optString("title", null));

      return o;
   }

   public static FeedlyEntryOrigin fromJsonString(String json) {
      try {
         return fromJson(new JSONObject(json));
      } catch (JSONException ex) {
         throw new RuntimeException(ex);
      }
   }
}
