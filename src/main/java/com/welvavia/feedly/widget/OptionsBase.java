/*
 * Mutable holder for a download category string, a session and an SSL flag, each read and written
 * through its own getter and setter, with no checks on the values.
 */
package com.welvavia.feedly.widget;

public class OptionsBase {
  private String fDownloadCategory;
  private SessionInfo fSession;
  private boolean fUseSsl;

  public String getDownloadCategory() {
    return fDownloadCategory;
  }

  public void setDownloadCategory(String pDownloadCategory) {
    fDownloadCategory = pDownloadCategory;
  }

  public SessionInfo getSession() {
    return fSession;
  }

  public void setSession(SessionInfo pSession) {
    fSession = pSession;
  }

  public boolean getUseSsl() {
    return fUseSsl;
  }

  public void setUseSsl(boolean pUseSsl) {
    fUseSsl = pUseSsl;
  }
}
