package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe LRU cache for profile images. Ensures textures are only
 * disposed on the OpenGL thread and handles concurrent access safely.
 */
public class ProfileImageCache {

	/**
	 * Capacity of the LRU map. Adding a 31st key evicts the least recently accessed entry.
	 */
	private static final int									MAX_CACHE_SIZE		= 30;
	/**
	 * The third argument makes this map access-ordered, so get() moves an entry to the newest end
	 * and eviction picks the key read longest ago.
	 */
	private static final LinkedHashMap<String, CachedTexture>	cache				= new LinkedHashMap<String, CachedTexture>( MAX_CACHE_SIZE + 1,
			0.75f, true ) {
																						@Override
																						protected boolean removeEldestEntry( Map.Entry<String, CachedTexture> eldest ) {
																							// This runs inside put() and already holds the class
																							// lock. An evicted texture that is still referenced
																							// goes to orphans instead of being disposed.
																							if( size() > MAX_CACHE_SIZE ) {
																								evictEntry( eldest.getKey(), eldest.getValue() );
																								return true;
																							}
																							return false;
																						}
																					};

	/**
	 * Holds entries evicted while their refCount was above zero. Each is disposed only when
	 * release() brings its count to zero.
	 */
	private static final List<CachedTexture>					orphans				= new ArrayList<CachedTexture>();

	private static class CachedTexture {
		final Texture	texture;
		final long		timestamp;
		/**
		 * Counts outstanding holders: the put() counts as one and each successful get() adds one.
		 */
		int				refCount;

		CachedTexture( Texture texture, int initialRefCount ) {
			this.texture = texture;
			this.timestamp = System.currentTimeMillis();
			this.refCount = initialRefCount;
		}
	}

	/** Disposes (or orphans) a texture evicted from the cache. */
	private static void evictEntry(String key, CachedTexture cached) {
		if( cached == null || cached.texture == null ) return;
		SchnopsnLog.registerMemObject( "ProfileImageCache_" + key, false );
		// A count of zero or below means no holder remains.
		if( cached.refCount <= 0 ) {
			disposeOnGlThread( cached.texture );
		} else {
			// Still referenced — keep it alive until its last consumer
			// calls release().
			orphans.add( cached );
		}
	}

	/** Disposes a texture on the GL thread, tolerant to threading issues. */
	private static void disposeOnGlThread(final Texture texture) {
		if( texture == null ) return;
		try {
			// Disposal is queued onto the GL thread's runnable queue. The handle check skips a
			// texture that was already disposed by the time the runnable runs.
			Gdx.app.postRunnable( new Runnable() {
				@Override
				public void run() {
					try {
						if( texture.getTextureObjectHandle() != 0 ) {
							texture.dispose();
						}
					} catch( Exception ex ) {
						SchnopsnLog.iStrange( "ProfileImageCache dispose failed: " + ex.getMessage() );
					}
				}
			} );
		} catch( Exception ignore ) {
		}
	}

	/** Returns a cached texture for the given key, or null if not found. */
	public static synchronized Texture get(String key) {
		if( key == null ) return null;
		CachedTexture cached = cache.get( key );
		if( cached == null || cached.texture == null ) return null;
		try {
			// A zero handle means the texture was disposed outside the cache. The stale entry is
			// dropped without touching any count.
			if( cached.texture.getTextureObjectHandle() == 0 ) {
				SchnopsnLog.v( "ProfileImageCache: Removing disposed texture for key: " + key );
				cache.remove( key );
				return null;
			}
			// Each successful get() must be paired with a release().
			cached.refCount++;
			return cached.texture;
		} catch( Exception e ) {
			SchnopsnLog.v( "ProfileImageCache: Removing invalid texture for key: " + key + " - " + e.getMessage() );
			cache.remove( key );
			return null;
		}
	}

	/** Puts a texture into the cache. Takes ownership of one reference. */
	public static synchronized void put(String key, Texture texture) {
		if( key == null || texture == null ) return;
		CachedTexture old = cache.get( key );
		// Only a different texture is evicted. Putting the same texture again replaces its entry
		// and keeps the references still held by earlier get() callers.
		if( old != null && old.texture != null && old.texture != texture ) {
			cache.remove( key );
			evictEntry( key, old );
		}
		int refCount = ( old != null && old.texture == texture ) ? Math.max( old.refCount, 1 ) : 1;
		cache.put( key, new CachedTexture( texture, refCount ) );
		SchnopsnLog.registerMemObject( "ProfileImageCache_" + key, true );
	}

	/**
	 * Releases one reference to a texture. If an orphaned (LRU-evicted while
	 * still referenced) texture loses its last reference, it is disposed on
	 * the GL thread.
	 */
	public static synchronized void release(Texture texture) {
		if( texture == null ) return;
		// Cached entries keep their texture alive as long as they are cached;
		// only adjust the refcount here.
		for( CachedTexture cached : cache.values() ) {
			if( cached.texture == texture ) {
				if( cached.refCount > 0 ) cached.refCount--;
				return;
			}
		}
		for( java.util.Iterator<CachedTexture> it = orphans.iterator(); it.hasNext(); ) {
			CachedTexture cached = it.next();
			if( cached.texture == texture ) {
				cached.refCount--;
				if( cached.refCount <= 0 ) {
					it.remove();
					disposeOnGlThread( cached.texture );
				}
				return;
			}
		}
	}

	/** Removes a texture (and its small variant) from the cache, disposing it if unreferenced. */
	public static synchronized void remove(String key) {
		if( key == null ) return;
		CachedTexture cached = cache.remove( key );
		if( cached != null ) {
			evictEntry( key, cached );
		}
		// The "#s" suffix marks the small variant of the same image, and both keys are removed
		// together.
		String small = key + "#s";
		CachedTexture cachedSmall = cache.remove( small );
		if( cachedSmall != null ) {
			evictEntry( small, cachedSmall );
		}
	}

	/** Checks whether the cache contains an entry for the key. */
	public static synchronized boolean contains(String key) {
		return key != null && cache.containsKey( key );
	}

	/** Adds all currently cached profile textures to the label map. */
	public static synchronized void labelTextures(java.util.Map<Texture, String> labels) {
		for( java.util.Map.Entry<String, CachedTexture> e : cache.entrySet() ) {
			if( e.getValue().texture != null ) labels.put( e.getValue().texture, "profile" );
		}
		for( CachedTexture c : orphans ) {
			if( c.texture != null ) labels.put( c.texture, "profile (orphan)" );
		}
	}

	/** Returns the current cache size. */
	public static synchronized int size() {
		return cache.size();
	}

	/** Clears the cache; unreferenced textures are disposed on the GL thread, referenced ones orphaned. */
	public static synchronized void clear() {
		// Every entry goes through evictEntry before the map is emptied, so referenced textures
		// end up in orphans.
		for( Map.Entry<String, CachedTexture> entry : cache.entrySet() ) {
			evictEntry( entry.getKey(), entry.getValue() );
		}
		cache.clear();
	}

	/** Removes entries older than the specified maximum age (only unreferenced). */
	public static synchronized void clearOldEntries(long maxAgeMs) {
		long currentTime = System.currentTimeMillis();
		Iterator<Map.Entry<String, CachedTexture>> it = cache.entrySet().iterator();
		while( it.hasNext() ) {
			Map.Entry<String, CachedTexture> entry = it.next();
			CachedTexture cached = entry.getValue();
			// Referenced entries stay regardless of age, and orphans are not aged out here.
			if( cached == null || cached.refCount > 0 ) continue;
			// With maxAgeMs 60000, an entry stored 90000 ms ago and unreferenced is removed.
			if( currentTime - cached.timestamp > maxAgeMs ) {
				SchnopsnLog.registerMemObject( "ProfileImageCache_" + entry.getKey(), false );
				disposeOnGlThread( cached.texture );
				// Removing through the iterator keeps the entry-set iteration valid.
				it.remove();
			}
		}
	}

	/** Logs cache stats. */
	public static synchronized void logStats() {
		SchnopsnLog.v( "ProfileImageCache Stats: Size=" + cache.size() + "/" + MAX_CACHE_SIZE
				+ " orphans=" + orphans.size() );
	}
}
