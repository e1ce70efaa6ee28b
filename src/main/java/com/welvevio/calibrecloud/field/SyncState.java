/*
 * Three sync states; in declaration order their ordinals are 0, 1 and 2.
 */
package com.welvevio.calibrecloud.field;

public enum SyncState {
	CLEAN,
	DIRTY,
	MISSING,
}
