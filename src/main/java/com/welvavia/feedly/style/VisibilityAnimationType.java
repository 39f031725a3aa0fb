/*
 * Maps style names to animation types; each constant takes one or more aliases, and the first is
 * its main name.
 */
package com.welvavia.feedly.style;

public enum VisibilityAnimationType {
	FADE("fadein", "fade", "appear"), POPOUT("popout"), SLIDE_UP("slideup"), SLIDE_DOWN(
			"slidedown"), SLIDE_RIGHT("slideright"), SLIDE_LEFT("slideleft");

	private final String[] fStyleNames;

	VisibilityAnimationType(String... styleNames) {
		fStyleNames = styleNames;
	}

	/**
	 * Returns the first alias, e.g. FADE gives "fadein".
	 */
	public String styleName() {
		return fStyleNames[0];
	}

	public String[] styleNames() {
		return fStyleNames;
	}

	/**
	 * Compares case-insensitively against every alias in declaration order, so "Appear" gives
	 * FADE; returns null when nothing matches.
	 */
	public static VisibilityAnimationType fromStyle(String style) {
		for (VisibilityAnimationType t : VisibilityAnimationType.values()) {
			for (String v : t.styleNames()) {
				if (style.equalsIgnoreCase(v))
					return t;
			}
		}
		return null;
	}
}
