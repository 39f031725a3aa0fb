/*
 * Holds one enclosure of a feed entry (link, media type, byte length) and converts it to and from
 * org.json objects under the keys href, type and length. fromJson tolerates missing keys, which
 * leave the strings null and the length 0, while JSON errors on either path are rethrown
 * unchecked.
 */
package com.welvavia.feedly.widget.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that represents a Feedly remote API Entry Enclosure.
 */
public class FeedlyEntryEnclosure implements Serializable {
   private String fHref;
   private String fType;
   private long fLength;

   public String getHref() {
      return fHref;
   }

   public void setHref(String href) {
      this.fHref = href;
   }

   public String getType() {
      return fType;
   }

   public void setType(String type) {
      this.fType = type;
   }

   /**
    * Length in bytes, if it is known. Otherwise this may be 0.
    * 
    * @return The length in bytes, or 0 if unknown.
    */
   public long getLength() {
      return fLength;
   }

   public void setLength(long length) {
      this.fLength = length;
   }

   public JSONObject toJson() {
      try {
         JSONObject json = new JSONObject();
         json.put("href", fHref);
         json.put("type", fType);
         json.put("length", fLength);

         return json;
      } catch (JSONException ex) {
         // Rethrown unchecked so callers need no try block; the JSONException stays attached as
         // the cause.
         throw new RuntimeException(ex);
      }
   }

   public static FeedlyEntryEnclosure fromJson(JSONObject json) {

      FeedlyEntryEnclosure e = new FeedlyEntryEnclosure();

      e.setHref(json.optString("href", null));
      // A missing length becomes 0, the same value getLength uses for an unknown size.
      e.setLength(json.optLong("length", 0));
      e.setType(json.optString("type", null));

      return e;
   }

   public static FeedlyEntryEnclosure fromJsonString(String json) {
      try {
         // Text that does not parse as a JSON object ends in a RuntimeException wrapping the
         // JSONException.
         return fromJson(new JSONObject(json));
      } catch (JSONException ex) {
         throw new RuntimeException(ex);
      }
   }
}
