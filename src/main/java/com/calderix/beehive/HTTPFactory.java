/*
 * Keeps one process-wide IHTTP. setTestingMode swaps in a fresh MockHTTP or HTTP for all later
 * get() calls.
 */
package com.calderix.beehive;

public class HTTPFactory {
	private static IHTTP instance = new HTTP();
	
	public static void setTestingMode(boolean value) {
		if (value) {
			instance = new MockHTTP();	
		} else {
			instance = new HTTP();
		}
	}
	
	public static IHTTP get() {
		return instance;
	}
}
