/*
 * Four view constants, and getValues returns them as a cloned array.
 */
package com.welvevio.calibrecloud;

public enum ViewType {
	CARD, GRID, LIST, COMPACT_GRID;
	
	public static ViewType[] getValues() {
		return ViewType.values().clone();
	}
}
