/*
 * Mutable holder for what a video stream resolver learns about one media URL: the playable URL,
 * poster, size, id and descriptive fields, filled through setters. HtmlFormatter reads the URL,
 * poster, id and size, and overrides the poster with the element's own. toJSON copies a subset of
 * the fields into an object the caller supplies.
 */
package com.welvavia.feedly.model;

import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;

/**
 * Contains generated video metadata for a video source.
 */
public class VideoMeta {
	private String fPosterUrl, fVideoURL, fTitle, fVideoId, fAuthor,
			fKeywords, fThumbnailURL;
	private String fSource;
	/**
	 * -1 marks an unknown value. HtmlFormatter treats a width or height as known only when it is
	 * positive.
	 */
	private int fWidth = -1, fHeight = -1, fLength = -1, fViewCount = -1;
	/**
	 * Both flags default to false until a setter runs.
	 */
	private boolean fIsComplete, fIsAudioOnly;

	public String getVideoURL() {
		return fVideoURL;
	}

	public void setVideoURL(String videoURL) {
		this.fVideoURL = videoURL;
	}

	public String getPosterURL() {
		return fPosterUrl;
	}

	public void setPosterURL(String value) {
		this.fPosterUrl = value;
	}

	public int getWidth() {
		return fWidth;
	}

	public void setWidth(int width) {
		this.fWidth = width;
	}

	public int getHeight() {
		return fHeight;
	}

	public void setHeight(int height) {
		this.fHeight = height;
	}

	public void setIsAudioOnly(boolean value) {
		fIsAudioOnly = value;
	}

	public boolean isAudioOnly() {
		return fIsAudioOnly;
	}

	public String getTitle() {
		return fTitle;
	}

	public void setTitle(String title) {
		this.fTitle = title;
	}

	public String getVideoId() {
		return fVideoId;
	}

	public void setVideoId(String videoId) {
		this.fVideoId = videoId;
	}

	public boolean isComplete() {
		return fIsComplete;
	}

	public void setComplete(boolean isComplete) {
		this.fIsComplete = isComplete;
	}

	public String getAuthor() {
		return fAuthor;
	}

	public void setAuthor(String author) {
		this.fAuthor = author;
	}

	public int getLength() {
		return fLength;
	}

	public void setLength(int length) {
		this.fLength = length;
	}

	public String getKeywords() {
		return fKeywords;
	}

	public void setKeywords(String keywords) {
		this.fKeywords = keywords;
	}

	public int getViewCount() {
		return fViewCount;
	}

	public void setViewCount(int viewCount) {
		this.fViewCount = viewCount;
	}

	public String getThumbnailURL() {
		return fThumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.fThumbnailURL = thumbnailURL;
	}

	public void setSource(String s) {
		this.fSource = s;
	}

	public String getSource() {
		return fSource;
	}

	/**
	 * Writes nine fields into the given object. Length, view count, thumbnail and the two flags
	 * are not written, and an unknown width or height goes out as -1.
	 */
	public void toJSON(JSONObject obj) {
		Json.put(obj, "width", getWidth());
		Json.put(obj, "height", getHeight());
		Json.put(obj, "poster", getPosterURL());
		Json.put(obj, "keywords", getKeywords());
		Json.put(obj, "title", getTitle());
		Json.put(obj, "author", getAuthor());
		Json.put(obj, "videoId", getVideoId());
		Json.put(obj, "videoURL", getVideoURL());
		Json.put(obj, "source", getSource());
	}
}
