/*
 * Holds a stream id, title and HTML URL, used as an entry's origin, and converts them to and from
 * org.json objects under the same three keys.
 */
package com.welvavia.feedly.widget;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleOrigin {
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

	/**
	 * A null field leaves its key out, because org.json removes a key put with a null value.
	 */
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("streamId", fStreamId);
			json.put("title", fTitle);
			json.put("htmlUrl", fHtmlUrl);
			return json;
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Absent keys come back as null, so a toJson object with missing fields reads back unchanged.
	 */
	public static GoogleOrigin fromJson(JSONObject json) {
		GoogleOrigin origin = new GoogleOrigin();
		origin.setHtmlUrl(json.optString("htmlUrl", null));
		origin.setStreamId(json.optString("streamId", null));
		origin.setTitle(json.optString("title", null));
		return origin;
	}

	/**
	 * Unparseable text raises a RuntimeException wrapping the JSONException.
	 */
	public static GoogleOrigin fromJsonString(String json) {
		try {
			return fromJson(new JSONObject(json));
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
	
}
