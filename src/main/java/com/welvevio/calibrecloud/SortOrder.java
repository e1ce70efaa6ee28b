/*
 * Sort choices, persisted by ordinal; getValues returns a copy.
 */
package com.welvevio.calibrecloud;

public enum SortOrder {
	Title, Author, MostRecentlyAdded, Series;
	
	public static SortOrder[] getValues() {
		return SortOrder.values().clone();
	}
}
