/*
 * Holds an href, a type and a length, and converts them to and from org.json objects under
 * matching keys, so toJson output reads back through fromJson.
 */
package com.welvavia.feedly.widget;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleEnclosure {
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

	public long getLength() {
		return fLength;
	}

	public void setLength(long length) {
		this.fLength = length;
	}

	/**
	 * Length is always written, even when 0, while a null href or type leaves its key out because
	 * org.json drops keys put with null.
	 */
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("href", fHref);
			json.put("type", fType);
			json.put("length", fLength);
			return json;
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * A missing href or type becomes null and a missing length becomes 0.
	 */
	public static GoogleEnclosure fromJson(JSONObject json) {
		GoogleEnclosure e = new GoogleEnclosure();
		e.setHref(json.optString("href", null));
		e.setLength(json.optLong("length", 0L));
		e.setType(json.optString("type", null));
		return e;
	}
	
	public static GoogleEnclosure fromJsonString(String json) {
		try {
			return fromJson(new JSONObject(json));
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
}
