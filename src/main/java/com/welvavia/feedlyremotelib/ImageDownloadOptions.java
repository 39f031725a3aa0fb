/*
 * Carries the settings for one image download, on top of the category, session and SSL flag from
 * OptionsBase. ImageDownloader reads them to choose between an edge cache URL and a resize
 * request. The resize request is built from the entry id, size, flex, page URL and image URLs. The
 * entry id, category and extra are echoed back in the result broadcast, and the optional check
 * runs before the download starts.
 */
package com.welvavia.feedlyremotelib;

import java.io.Serializable;
import java.util.List;

public class ImageDownloadOptions extends OptionsBase {
  /**
   * Optional; when set and its doDownload returns false, ImageDownloader cancels before any
   * network work is done.
   */
  private IPreDownloadCheck fDownloadCheck;
  private String fEntryId;
  private String fEntryUrl;
  private int fWidth;
  private int fHeight;
  /**
   * Defaults to 1, which ImageDownloader leaves out of the sizes parameter; any other value is
   * appended after a '!'.
   */
  private float fFlex = 1f;
  private List<String> fImageUrls;
  /**
   * Passed through unchanged as an extra on the result broadcast, and only added when non-null.
   */
  private Serializable fExtra;
  /**
   * When non-null it replaces the whole resize request, and the entry id, flex, page URL and image
   * URLs are not used to build the URL.
   */
  private String fEdgeCacheUrl;

  public IPreDownloadCheck getDownloadCheck() {
    return fDownloadCheck;
  }

  public void setDownloadCheck(IPreDownloadCheck downloadCheck) {
    fDownloadCheck = downloadCheck;
  }

  public String getEntryId() {
    return fEntryId;
  }

  public void setEntryId(String id) {
    fEntryId = id;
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

  /**
   * Callback that allows the downloader to check before downloading; returning false cancels the download.
   */
  public interface IPreDownloadCheck {
    public boolean doDownload();
  }

}
