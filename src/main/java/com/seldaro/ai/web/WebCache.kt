/*
 * Caches values by string key with a per-read time limit and least-recently-used eviction, with
 * all map access serialized by a coroutine mutex; getOrLoad reads, and on a miss loads and stores.
 */
package com.seldaro.ai.web

import java.util.LinkedHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource

class WebCache<V>(
    private val maxEntries: Int = 128,
) {
    private data class Entry<V>(
        val value: V,
        val mark: TimeSource.Monotonic.ValueTimeMark,
    )

    private val mutex = Mutex()
    private val source = TimeSource.Monotonic

    // Insertion order doubles as recency order: hits are re-inserted, the first key is evicted.
    private val map = LinkedHashMap<String, Entry<V>>()

    suspend fun get(
        key: String,
        ttl: Duration,
    ): V? = mutex.withLock {
        val hit = map[key] ?: return null

        // Age is measured from the put, not from the last read, so re-inserting on a hit refreshes
        // the order but not the expiry.
        if (hit.mark.elapsedNow() <= ttl) {
            map.remove(key)
            map[key] = hit
            return hit.value
        }

        map.remove(key)
        return null
    }

    suspend fun put(
        key: String,
        value: V,
    ) = mutex.withLock {
        map.remove(key)

        map[key] = Entry(value, source.markNow())
        // With maxEntries 2 and keys a, b present, putting c evicts a.
        while (map.size > maxEntries) {
            val first = map.keys.firstOrNull() ?: break
            map.remove(first)
        }
    }

    suspend fun getOrLoad(
        key: String,
        ttl: Duration,
        loader: suspend () -> V,
    ): V {
        get(key, ttl)?.let { return it }
        // The loader runs outside the lock, so a slow load does not block other cache calls.
        return loader().also { put(key, it) }
    }

    companion object {
        val SEARCH_TTL: Duration = 5.minutes
        val FETCH_TTL: Duration = 10.minutes
    }
}
