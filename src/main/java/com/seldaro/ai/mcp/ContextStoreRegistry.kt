package com.seldaro.ai.mcp

import com.seldaro.ai.platform.PlatformLock

import java.util.LinkedHashMap

/**
 * Per-conversation (and per-client) [ContextStore] registry.
 *
 * Every key gets its own [ContextStore], keyed by [ContextStoreKey]. The map
 * of entries is locked so create/fetch/evict are safe under concurrency.
 *
 * The registry is **bounded**: at most [maxStores] entries are retained, with
 * least-recently-used eviction.
 */
class ContextStoreRegistry(
    private val maxStores: Int = DEFAULT_MAX_STORES,
) {
    private val lock = PlatformLock()

    // Insertion-ordered map keyed by store id. Re-inserting an entry on every
    // hit keeps the most-recently-used at the tail, so eviction walks from the head.
    private val stores = LinkedHashMap<String, Pair<ContextStoreKey, ContextStore>>()

    /**
     * Return the [ContextStore] for [key], creating it on first use and marking
     * it most-recently-used.
     */
    fun storeFor(key: ContextStoreKey): ContextStore {
        lock.acquire()
        try {
            // Removing and re-inserting moves the entry to the tail of the map, marking it
            // most-recently-used.
            val existing = stores.remove(key.id) // re-insert below to refresh recency
            val store = existing?.second ?: ContextStore()
            stores[key.id] = key to store
            // The new or refreshed entry is at the tail, so eviction removes older entries from
            // the head first.
            evictIfNeeded()
            return store
        } finally {
            lock.release()
        }
    }

    /** Snapshot of the keys currently retained. */
    fun keys(): List<ContextStoreKey> {
        lock.acquire()
        try {
            // A copy is taken under the lock, ordered from least to most recently used, so callers
            // iterate without holding it.
            return stores.values.map { it.first }
        } finally {
            lock.release()
        }
    }

    /**
     * Forget a per-conversation store. The shared [ContextStoreKey.Local]
     * store is never removed.
     */
    fun forget(key: ContextStoreKey) {
        // Local is never removed, so this returns without taking the lock.
        if (key is ContextStoreKey.Local) return
        lock.acquire()
        try {
            stores.remove(key.id)
        } finally {
            lock.release()
        }
    }

    /**
     * Render the session context of [key] as Markdown.
     * Server-side, no model.
     */
    fun renderSessionContext(key: ContextStoreKey): String {
        // Going through storeFor creates the store if it is absent and refreshes its recency. That
        // can evict another store.
        val store = storeFor(key)
        val entries = store.getSessionContext()
        val sb = StringBuilder()
        sb.append("# Session Context (${key.id})").append("\n\n")
        if (entries.isEmpty()) {
            sb.append("_No context entries stored in this session yet._\n\n")
                .append("Entries appear here as the agent calls `store_context`.\n")
        } else {
            sb.append(store.getSessionSummary()).append("\n\n")
            sb.append("## Entries\n\n")
            for (e in entries) {
                // Only the first 8 characters of the entry id are shown, as a short label.
                sb.append("### [${e.category}] ${e.scope} — ${e.id.take(8)}").append('\n')
                if (e.tags.isNotEmpty()) {
                    sb.append("Tags: " + e.tags.joinToString(", ")).append('\n')
                }
                sb.append('\n')
                sb.append(e.content.trim()).append("\n\n")
            }
        }
        return sb.toString()
    }

    private fun evictIfNeeded() {
        // Local is skipped. If it is the only entry left, the loop stops even while the map is
        // still over the cap.
        while (stores.size > maxStores) {
            // Oldest = first entry in insertion order, but never evict Local.
            val victim = stores.entries.firstOrNull { it.value.first !is ContextStoreKey.Local }
                ?: return
            stores.remove(victim.key)
        }
    }

    companion object {
        /** Default cap on retained conversation stores. */
        const val DEFAULT_MAX_STORES: Int = 32

        /** Process-wide default registry. */
        val shared: ContextStoreRegistry = ContextStoreRegistry()
    }
}
