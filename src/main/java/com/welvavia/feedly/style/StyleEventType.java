/*
 * Lists the style events passed to IStyleChangedListener.onStyleChangeComplete.
 */
package com.welvavia.feedly.style;

/**
 * Use this enum to communicate to handlers different styling events.
 */
public enum StyleEventType {
	OPEN, CLOSE, SHOW, BEFORE_HIDE, HIDE,
	/** The toggle control was rotated */
	ROTATE,
}
