/*
 * Holds a link's href and type and converts them to and from a JSONObject under the keys "href"
 * and "type".
 */
package com.welvavia.feedly.widget.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyEntryAlternate implements Serializable {
  private String fHref;
  private String fType;

  public String getHref() {
    return fHref;
  }

  public void setHref(String pHref) {
    fHref = pHref;
  }

  public String getType() {
    return fType;
  }

  public void setType(String pType) {
    fType = pType;
  }

  public JSONObject toJson() {
    try {
      JSONObject result = new JSONObject();
      // A null field is dropped from the object by org.json, and fromJson reads it back as null.
      result.put("href", fHref);
      result.put("type", fType);
      return result;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses optString with a null fallback, so absent keys give null fields and no JSONException is
   * thrown.
   */
  public static FeedlyEntryAlternate fromJson(final JSONObject json) {
    FeedlyEntryAlternate result = new FeedlyEntryAlternate();
    result.setHref(json.optString("href", null));
    result.setType(json.optString("type", null));
    return result;
  }

  /**
   * A string that does not parse as a JSON object ends in a RuntimeException that wraps the
   * JSONException.
   */
  public static FeedlyEntryAlternate fromJsonString(final String json) {
    try {
      JSONObject jsonObj = new JSONObject(json);
      return fromJson(jsonObj);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

}
