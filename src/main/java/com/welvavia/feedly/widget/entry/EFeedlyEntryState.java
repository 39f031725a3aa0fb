/*
 * Entry states, each with a fixed visibility flag: READY is visible and LOADING is not.
 */
package com.welvavia.feedly.widget.entry;

public enum EFeedlyEntryState {
  READY(true), LOADING(false);
  private final boolean fVisible;

  private EFeedlyEntryState(final boolean visible) {
    fVisible = visible;
  }

  public boolean visible() {
    return fVisible;
  }
}
