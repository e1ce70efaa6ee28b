/*
 * Caches strings in LRU order, capped at 4 MiB (4 × 1024 × 1024) as measured by each value's byte
 * length in the default charset.
 */
package com.welvevio.calibrecloud.cloud;

import android.util.LruCache;

final class StringByteCache extends LruCache<String, String>
{
	public StringByteCache() {
		super(4194304);
	}

	@Override
	protected final int sizeOf(String key, String value) {
		return value.getBytes().length;
	}
}
