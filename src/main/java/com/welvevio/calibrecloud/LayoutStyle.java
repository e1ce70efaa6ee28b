package com.welvevio.calibrecloud;

public enum LayoutStyle {
	CARD, GRID, LIST, COMPACT_GRID;
	
	public static LayoutStyle[] getAll() {
		LayoutStyle[] all = LayoutStyle.values().clone();
		return all;
	}
}
