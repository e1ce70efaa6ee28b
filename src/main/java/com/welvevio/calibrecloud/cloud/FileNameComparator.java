/*
 * Orders CloudFile entries by their last path segment, ignoring case, so folders and files sort by
 * name alone.
 */
package com.welvevio.calibrecloud.cloud;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator
implements Comparator
{
	@Override
	public final int compare(Object lhs, Object rhs)
	{
		File lhsFile = new File(((CloudFile)lhs).getPath());
		File rhsFile = new File(((CloudFile)rhs).getPath());
		return lhsFile.getName().compareToIgnoreCase(rhsFile.getName());
	}
}
