/*
 * Holds settings shared by the download options. ImageDownloader uses the category to tag its log
 * lines and its result broadcast, and uses the SSL flag to choose https over http for the resize
 * request.
 */
package com.welvavia.feedlyremotelib;

public class OptionsBase {
  private String fDownloadCategory;
  private SessionInfo fSession;
  private boolean fUseSsl;

  public String getDownloadCategory() {
    return fDownloadCategory;
  }

  public void setDownloadCategory(String downloadId) {
    fDownloadCategory = downloadId;
  }

  public SessionInfo getSession() {
    return fSession;
  }

  public void setSession(SessionInfo session) {
    fSession = session;
  }
  
  public boolean getUseSsl(){
    return fUseSsl;
  }
  
  public void setUseSsl(boolean useSsl){
    fUseSsl=useSsl;
  }
}
