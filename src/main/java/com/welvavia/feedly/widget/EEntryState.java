/*
 * Two entry states with fixed visibility: READY is visible, LOADING hidden.
 */
package com.welvavia.feedly.widget;

public enum EEntryState {
	READY(true),
	LOADING(false);
	
	private final boolean fVisible;
	private EEntryState(boolean visible) {
		fVisible = visible;
	}
	
	public boolean visible() { return fVisible; }
}
