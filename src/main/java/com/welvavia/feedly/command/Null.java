/*
 * Command subclass that only records the target string it was constructed with.
 */
package com.welvavia.feedly.command;

public class Null extends Command {

	String target;
	
	public Null(String target) {
		this.target = target;
	}
	
}
