/*
 * Compares Strings ignoring case; nulls are not handled, so callers wrap it in NullComparator.
 */
package com.welvevio.calibrecloud;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator {	
		
	@Override
	public int compare(Object lhs, Object rhs) {				
		return ((String)lhs).compareToIgnoreCase((String)rhs);
	}
}
