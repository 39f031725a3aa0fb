/*
 * Holds a text body and its direction string and converts them to and from a JSONObject under the
 * keys "content" and "direction"; FeedlyEntry uses it for both content and summary.
 */
package com.welvavia.feedly.widget.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyEntryContent implements Serializable {
  private String fContent;
  private String fDirection;

  public String getContent() {
    return fContent;
  }

  public void setContent(String pContent) {
    fContent = pContent;
  }

  public String getDirection() {
    return fDirection;
  }

  public void setDirection(String pDirection) {
    fDirection = pDirection;
  }

  /**
   * A null content or direction is dropped from the object by org.json rather than written as a
   * value.
   */
  public JSONObject toJson() {
    try {
      JSONObject result = new JSONObject();
      result.put("content", fContent);
      result.put("direction", fDirection);
      return result;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Absent keys become null fields; since optString cannot throw JSONException, no wrapping is
   * needed here.
   */
  public static FeedlyEntryContent fromJson(final JSONObject json) {
    FeedlyEntryContent result = new FeedlyEntryContent();
    result.setContent(json.optString("content", null));
    result.setDirection(json.optString("direction", null));
    return result;
  }

  /**
   * A string that does not parse as a JSON object ends in a RuntimeException that wraps the
   * JSONException.
   */
  public static FeedlyEntryContent fromJsonString(final String json) {
    try {
      JSONObject jsonObj = new JSONObject(json);
      return fromJson(jsonObj);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
