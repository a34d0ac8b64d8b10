package com.galmemex.schnopsn.communication.socket;

import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * A {@link Dns} implementation that wraps the system resolver and caches the
 * most recent successful lookup per hostname. If the system DNS later fails,
 * a still-fresh cached address is returned instead of throwing, as long as a
 * previous resolution succeeded within the maximum age.
 */
public final class CachingDns implements Dns {

    // Keep last known-good address for up to 1 hour before giving up.
    private static final long MAX_AGE_MS = 60 * 60 * 1000L;

    private static final class Entry {
        final List<InetAddress> addresses;
        final long timestamp;

        Entry(List<InetAddress> addresses, long timestamp) {
            this.addresses = addresses;
            this.timestamp = timestamp;
        }
    }

    /**
     * Concurrent map because lookups can run on several threads at once; the last successful
     * lookup for a hostname wins.
     */
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Read before the system lookup, so a cached entry's age counts from when its lookup
        // started.
        long now = System.currentTimeMillis();
        try {
            List<InetAddress> result = Dns.SYSTEM.lookup(hostname);
            if (result != null && !result.isEmpty()) {
                // Empty or null answers are not cached, so they never replace a good entry.
                cache.put(hostname, new Entry(result, now));
            }
            return result;
        } catch (UnknownHostException e) {
            // Only UnknownHostException falls back to the cache; any other exception propagates
            // unchanged.
            Entry cached = cache.get(hostname);
            if (cached != null && !cached.addresses.isEmpty()
                    && (now - cached.timestamp) < MAX_AGE_MS) {
                SchnopsnLog.i("CachingDns: system DNS failed for " + hostname
                        + ", using cached address (age " + ((now - cached.timestamp) / 1000) + "s)");
                return cached.addresses;
            }
            // Rethrows the original error when there is no entry or it is an hour old or more.
            // Expired entries stay in the map until a later success overwrites them.
            throw e;
        }
    }
}
