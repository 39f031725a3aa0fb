package welvavia.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A document represents a file and holds additional file related information
 * such as its line numbers and other user objects.
 */
public class Document {
	Map<String, String> fResources = null;
	Map<String, Integer> fLineNumbers = null;
	Map<String, Object> fUserData = new HashMap<String, Object>();
	int fModified = 0;

	public Document(Map<String, String> map, Map<String, Integer> lineno) {
		this.fResources = map;
		this.fLineNumbers = lineno;
	}

	/**
	 * @param key
	 * @return The line number an entry key comes from.
	 */
	public int getLineNumber(String key) {
		int i = -1;

		if (fLineNumbers != null) {
			Integer n = fLineNumbers.get(key);
			if (n != null)
				i = n.intValue();
		}
		return i;
	}

	//
	// User Data
	//

	public void setUserData(String key, Object value) {
		fUserData.put(key, value);
	}

	public Object getUserData(String key) {
		return fUserData.get(key);
	}

	// /////////////////////////////////
	// ENTRY BEHAVIOUR DELEGATED HERE
	// /////////////////////////////////

	public Map<String, String> getMap() {
		return this.fResources;
	}

	public boolean hasKey(String key) {
		return fResources.containsKey(key);
	}

	public void put(String key, String value) {
		String prev = fResources.put(key, value);
		if (prev != null)
			fModified += (prev.equals(value)) ? 0 : 1;
		else if (value != null)
			fModified += (value.equals(prev)) ? 0 : 1;
	}

	// marks modified
	public void remove(String key) {
		if (this.hasKey(key)) {
			fResources.remove(key);
			fModified++;
		}
	}

	public int getNoEntries() {
		return fResources.size();
	}

	public boolean isModified() {
		return fModified > 0;
	}

	public void setUnmodified() {
		fModified = 0;
	}

}
