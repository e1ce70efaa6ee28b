package com.welvevio.calibrecloud.cloud;

import java.io.File;
import java.util.Comparator;

/**
 * Orders by the last path segment only, ignoring case, so files from different folders interleave
 * by name.
 */
final class FileNameComparator
implements Comparator
{
	/**
	 * The service argument is not kept.
	 */
	FileNameComparator(LocalFilesystemService localfilesystemservice) {}

	@Override
	public final int compare(Object obj, Object obj1)
	{
		CloudFile cloudfile = (CloudFile)obj;
		CloudFile cloudfile1 = (CloudFile)obj1;
		File file = new File(cloudfile.getPath());
		File file1 = new File(cloudfile1.getPath());
		return file.getName().compareToIgnoreCase(file1.getName());
	}
}
