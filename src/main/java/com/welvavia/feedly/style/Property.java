/*
 * Holds a name field that the constructor never assigns, so it stays null.
 */
package com.welvavia.feedly.style;

class Property {
	String name;

	/** The arguments are not stored. */
	Property(String n, int type) {

	}
}
