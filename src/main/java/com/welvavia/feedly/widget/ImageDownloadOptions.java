/*
 * Mutable holder for the parameters of an image download: the entry it belongs to and that entry's
 * URL, a target width, height and flex, candidate image URLs, an edge cache URL and an arbitrary
 * serializable extra, on top of whatever OptionsBase carries.
 */
package com.welvavia.feedly.widget;

import java.io.Serializable;
import java.util.List;

public class ImageDownloadOptions extends OptionsBase {
	private String fEntryId;
	private int fWidth;
	private int fHeight;
	/**
	 * Starts at 1, while width and height start at 0.
	 */
	private float fFlex = 1;
	private String fEntryUrl;
	private List<String> fImageUrls;
	private Serializable fExtra;
	private String fEdgeCacheUrl;
	
	public String getEntryId() {
		return fEntryId;
	}
	public void setEntryId(String entryId) {
		fEntryId = entryId;
	}
	public int getWidth() {
		return fWidth;
	}
	public void setWidth(int width) {
		fWidth = width;
	}
	public int getHeight() {
		return fHeight;
	}
	public void setHeight(int height) {
		fHeight = height;
	}
	public float getFlex() {
		return fFlex;
	}
	public void setFlex(float flex) {
		fFlex = flex;
	}
	public String getEntryUrl() {
		return fEntryUrl;
	}
	public void setEntryUrl(String entryUrl) {
		fEntryUrl = entryUrl;
	}
	public List<String> getImageUrls() {
		return fImageUrls;
	}
	/**
	 * The list is kept by reference, so later changes the caller makes to it show through
	 * getImageUrls.
	 */
	public void setImageUrls(List<String> imageUrls) {
		fImageUrls = imageUrls;
	}
	public Serializable getExtra() {
		return fExtra;
	}
	public void setExtra(Serializable extra) {
		fExtra = extra;
	}
	public String getEdgeCacheUrl() {
		return fEdgeCacheUrl;
	}
	public void setEdgeCacheUrl(String edgeCacheUrl) {
		fEdgeCacheUrl = edgeCacheUrl;
	}
}
