/*
 * Holds an href and type pair and converts it to and from org.json objects under the same two
 * keys, so toJson output reads back through fromJson.
 */
package com.welvavia.feedly.widget;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAlternate {
	private String fHref;
	private String fType;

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
	 * A null field leaves its key out, because org.json removes a key put with a null value;
	 * fromJson then reads it back as null.
	 */
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("href", fHref);
			json.put("type", fType);
			return json;
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static GoogleAlternate fromJson(JSONObject json) {
		GoogleAlternate alt = new GoogleAlternate();
		alt.setHref(json.optString("href", null));
		alt.setType(json.optString("type", null));
		return alt;
	}
	
	/**
	 * Text that does not parse as a JSON object raises a RuntimeException wrapping the
	 * JSONException.
	 */
	public static GoogleAlternate fromJsonString(String json) {
		try {
			return fromJson(new JSONObject(json));
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
}
