package com.welvevio.calibrecloud;

public enum ViewType {
	CARD, GRID, LIST, COMPACT_GRID;
	
	public static ViewType[] getValues() {
		ViewType[] all = ViewType.values().clone();
		return all;
	}
}
