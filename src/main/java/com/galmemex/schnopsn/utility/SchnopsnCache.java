package com.galmemex.schnopsn.utility;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU cache bounded by entry count and optionally by bytes. Only ImageData values contribute to
 * the byte total.
 */
public class SchnopsnCache<T> {

	private final LinkedHashMap<String, T>	map;
	private final int						maxEntries;
	private final long						maxBytes;

	private long							totalBytes	= 0;

	public SchnopsnCache(int maxSize) {
		this( maxSize, Long.MAX_VALUE );
	}

	public SchnopsnCache(int maxSize, long maxBytes) {
		// Access order means get() refreshes an entry, so eviction iteration starts at the least
		// recently used one.
		map = new LinkedHashMap<String, T>( 16, 0.75f, true );
		this.maxEntries = maxSize;
		this.maxBytes = maxBytes;
	}

	/** Byte size of an entry; only image data is counted. */
	private static long sizeOf(Object o) {
		if( o instanceof ImageData ) {
			byte[] b = ((ImageData)o).getBytes();
			return b == null ? 0 : b.length;
		}
		return 0;
	}

	/** Clear the cache. */
	public synchronized void clear() {
		map.clear();
		totalBytes = 0;
	}

	/** Add a new entry, evicting LRU entries while over budget. */
	public synchronized void put(Object object, String name) {
		if( name == null || object == null ) return;
		T previous = map.put( name, (T)object );
		if( previous != null ) {
			// Replacing a key subtracts the old value's bytes before the new value's bytes are
			// added.
			totalBytes -= sizeOf( previous );
		}
		totalBytes += sizeOf( object );
		evictUntilWithinBudget( maxBytes );
	}

	/** Receive an entry from the cache. */
	public synchronized T get(String name) {
		return map.get( name );
	}

	/** A point-in-time copy of the cache contents and each entry's byte size. */
	public synchronized LinkedHashMap<String, Long> snapshot() {
		LinkedHashMap<String, Long> out = new LinkedHashMap<String, Long>();
		for( Map.Entry<String, T> e : map.entrySet() ) {
			out.put( e.getKey(), sizeOf( e.getValue() ) );
		}
		return out;
	}

	/** Cache size. */
	public synchronized int size() {
		return map.size();
	}

	/** Approximate total bytes held by this cache. */
	public synchronized long byteSize() {
		return totalBytes;
	}

	/** Evicts LRU entries until total bytes are within the given budget. */
	public synchronized void trimToBytes(long byteBudget) {
		evictUntilWithinBudget( byteBudget );
	}

	private void evictUntilWithinBudget(long byteBudget) {
		Iterator<Map.Entry<String, T>> it = map.entrySet().iterator();
		// With a budget of 100 and entries of 40 and 50 bytes, putting 30 makes 120. The 40-byte
		// eldest goes, leaving 80. An entry larger than the budget is itself removed once all
		// older ones are gone.
		while( (map.size() > maxEntries || totalBytes > byteBudget) && it.hasNext() ) {
			Map.Entry<String, T> eldest = it.next();
			totalBytes -= sizeOf( eldest.getValue() );
			it.remove();
		}
	}
}
