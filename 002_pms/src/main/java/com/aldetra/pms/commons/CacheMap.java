package com.aldetra.pms.commons;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most maxSize entries; adding one more drops the eldest.
 */
public class CacheMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int mMaxSize;

	public CacheMap(int maxSize) {
		mMaxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > mMaxSize;
	}
}
