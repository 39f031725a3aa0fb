/*
 * Keeps one shared JSON object of theme styles in a singleton: setData replaces it, and styleFor
 * looks up a style string by id with a fallback.
 */
package com.welvavia.feedly.style;

import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.Logger;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Holds the theme's style data as JSON.
 */
public class Theme {
	private static Logger fLog = Logger.getLogger(Theme.class);

	/** Singleton */
	public static final Theme INSTANCE = new Theme();

	/**
	 * Null until setData is first called, so styleFor and getData rely on that call coming first.
	 */
	private JSONObject fData;

	private Theme() {

	}

	public JSONObject getData() {
		return fData;
	}

	/**
	 * Apply the theme
	 * 
	 * @param data
	 *            the style data; its entries are logged in key order when
	 *            logging is enabled
	 */
	public void setData(JSONObject data) {
		if (Logger.sEnabled) {

			// Keys go into a TreeSet so they are logged sorted, since JSONObject iteration gives
			// no such order.
			Set<String> set = new TreeSet<>();
			Iterator<?> keys = data.keys();
			while (keys.hasNext()) {
				set.add((String) keys.next());
			}
			for (String key : set) {
				fLog.v(key, ": ", Json.get(data, key));
			}
		}
		fData = data;
	}

	

	/**
	 * Falls back to defLR when id is absent, e.g. with no "x" key, styleFor("x", "left") returns
	 * "left".
	 */
	public String styleFor(String id, String defLR) {
		return fData.optString(id, defLR);
	}

	
}
