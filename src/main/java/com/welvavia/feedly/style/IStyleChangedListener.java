/*
 * Defines the callback through which a view reports a finished style transition, tagged with a
 * StyleEventType.
 */
package com.welvavia.feedly.style;

import android.view.View;

public interface IStyleChangedListener {
	/**
	 * Call back to indicate an style transition event
	 * 
	 * @param event
	 *            the style event type
	 * @param view
	 *            the view that was the source of the event
	 */
	public void onStyleChangeComplete(StyleEventType event, View view);
}
