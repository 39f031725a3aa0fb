/*
 * Serializable id and label pair, written to and read from JSON under the keys id and label. Only
 * the id has a getter.
 */
package com.welvavia.feedly.widget.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the entry's categories or tags: its id and label.
 */
public class LabeledItem implements Serializable {
  private String fId;
  private String fLabel;

  public String getId() {
    return fId;
  }

  public JSONObject toJson() {
    try {
      JSONObject result = new JSONObject();
      result.put("id", fId);
      result.put("label", fLabel);
      return result;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public static LabeledItem fromJson(final JSONObject json) {
    LabeledItem result = new LabeledItem();
    // Absent keys give null. This matches toJson, where a null field leaves its key out.
    result.fId = json.optString("id", null);
    result.fLabel = json.optString("label", null);
    return result;
  }
}
