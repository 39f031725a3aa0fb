/*
 * Wraps one feed entry held as JSON and reads fields such as title, link, dates and content on
 * demand through the Json helpers. A header JSON object, when set, takes priority for title,
 * hashtag and link, with the entry JSON as the fallback. parse caches the origin title and the
 * title, substituting "No Title" for either one when it is missing.
 */
package com.welvavia.feedly.model;

import com.welvavia.feedly.utils.Json;
import com.welvavia.nanohtml.HTMLNode;

import org.json.JSONObject;

public class JsonEntry {

	private static final HTMLNode[] EMPTY_LIST = new HTMLNode[0];

	/**
	 * inside the JSON will be a "canonical" and/or an "alternate" JSONObject
	 * description.
	 */
	private Object fJson;

	private String fFormattedHTML;
	private String fParsedTitleText;
	private String fParsedOriginTitleText;
	private String fParsedContentOrSummaryHTML;
	private String fParsedContentHTML;
	private JSONObject fHeader;
	/**
	 * Starts as the shared empty array and is not reassigned in this class, so getImages returns
	 * an empty array rather than null.
	 */
	private HTMLNode[] images = EMPTY_LIST;

	public String getFormattedHTML() {
		return fFormattedHTML;
	}

	/**
	 * Defaults to an empty string, and nothing in this class changes it.
	 */
	private String fCategory = "";

	/**
	 * Parse the skeleton data and set up this object.
	 */
	public void parse() {
		// Runs only once: after a first call both fields are non-null, so a header set later does
		// not change the cached titles.
		if (fParsedOriginTitleText != null || fParsedTitleText != null) {
			return;
		}

		// collect anything we might need in the HTML substitutions:

		String title = getOriginTitle();
		if (title == null) {
			fParsedOriginTitleText = "No Title";
		} else {
			fParsedOriginTitleText = title;
		}

		title = getTitle();
		if (title == null) {
			fParsedTitleText = "No Title";
		} else {
			fParsedTitleText = title;
		}


	}

	public void setHeader(JSONObject json) {
		fHeader = json;
	}

	public String getResourceId() {
		return fResourceId;
	}

	public String getHashtag() {
		String hashtag = null;
		if (fHeader != null) {
			hashtag = Json.get(fHeader, "hashtag");
		}
		if (hashtag == null) {
			hashtag = (String) Json.jsonGet(fJson, "hashtag");
		}
		// The literal text "null" is treated the same as a missing hashtag.
		return "null".equals(hashtag) ? null : hashtag;
	}

	public String getTitle() {
		String title = null;
		if (fHeader != null) {
			title = Json.get(fHeader, "title");
		}
		if (title == null) {
			return (String) Json.jsonGet(fJson, "title");
		}
		else {
			return title;
		}
	}

	private String fResourceId;

	public String getGoogleId() {
		return (String) Json.jsonGet(fJson, "id");
	}

	/**
	 * Tries the header link first, then the href of the first canonical item, then the first
	 * alternate item, and returns null when none is found.
	 */
	public String url() {
		String link = null;
		if (fHeader != null) {
			link = Json.get(fHeader, "link");
		}
		if (link == null) {
			link = (String) Json.jsonGet(fJson, "canonical", 0, "href");
		}
		if (link == null) {
			link = (String) Json.jsonGet(fJson, "alternate", 0, "href");
		}
		return link;
	}

	public String getUrl() {
		return url();
	}

	public boolean isSummary() {
		// True only when the entry carries both a summary and a content value.
		return Json.jsonGet(fJson, "summary") != null && Json.jsonGet(fJson, "content") != null;
	}

	public String getContent() {
		// Reads content.content and returns an empty string instead of null when it is absent.
		String html = (String) Json.jsonGet(fJson, "content", "content");
		return html != null ? html : "";
	}

	public long getPublished() {
		// Unboxing the result throws NullPointerException when published is missing.
		return (Long) Json.jsonGet(fJson, "published");
	}

	/**
	 * @return the stream id of the entry's origin feed.
	 */
	public String getFeedId() {
		return (String) Json.jsonGet(fJson, "origin", "streamId");
	}


	public long getCrawlTime() {
		// Same unboxing rule as getPublished, so a missing crawlTimeMsec throws.
		return (Long) Json.jsonGet(fJson, "crawlTimeMsec");
	}


	public String getSummary() {
		String html = (String) Json.jsonGet(fJson, "summary", "content");
		return html != null ? html : "";
	}

	public String getOriginTitle() {
		return (String) Json.jsonGet(fJson, "origin", "title");
	}

	public String getCategory() {
		return fCategory;
	}

	public HTMLNode[] getImages() {
		return images;
	}

}
