package com.welvavia.feedly.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple class to store something in memory to get or remove at a later
 * time.
 * 
 */
public class Shelf {

	private final Map<String, Object> fData = new HashMap<String, Object>(8,
			.85f);

	private static Shelf sInstance;
	public static final Shelf getInstance() {
		if (sInstance == null) {
			sInstance = new Shelf();
		}
		return sInstance;
	}

	public void place(String id, Object item) {
		fData.put(id, item);
	}

	/**
	 * True even when the stored item is null, which peek alone cannot tell apart from absent.
	 */
	public boolean hasItem(String id) {
		return fData.containsKey(id);
	}

	/**
	 * The cast is unchecked, so a wrong T fails only where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T remove(String id) {
		return (T)fData.remove(id);
	}

	public Object peek(String id) {
		return fData.get(id);
	}

}
