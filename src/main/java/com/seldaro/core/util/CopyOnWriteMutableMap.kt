package com.seldaro.core.util

import java.util.concurrent.atomic.AtomicReference

/**
 * A [MutableMap] with snapshot iteration and lock-free, thread-safe mutation.
 *
 * The map keeps one immutable `Map` snapshot in an [AtomicReference]. Every mutation runs a compare-and-set retry
 * loop: it builds a new snapshot from the one it read and retries if another writer replaced it in the meantime.
 * Reads and iterators work on a single loaded snapshot, so iteration is stable under concurrent modification.
 *
 * Each successful mutation allocates a new snapshot, so the map suits workloads where reads dominate writes.
 */
class CopyOnWriteMutableMap<K, V> : MutableMap<K, V> {
    private val ref = AtomicReference<Map<K, V>>(emptyMap())

    override val size: Int get() = ref.get().size
    override fun isEmpty(): Boolean = ref.get().isEmpty()
    override fun containsKey(key: K): Boolean = ref.get().containsKey(key)
    override fun containsValue(value: V): Boolean = ref.get().containsValue(value)
    override fun get(key: K): V? = ref.get()[key]

    override fun put(key: K, value: V): V? {
        while (true) {
            val current = ref.get()
            // The plus operator builds a new map and leaves current unchanged, so readers and
            // iterators holding current never see this write.
            val updated = current + (key to value)
            // The returned old value comes from the exact snapshot this CAS replaced, so it is the
            // value actually overwritten. It is null both when the key was absent and when it
            // mapped to null.
            if (ref.compareAndSet(current, updated)) return current[key]
        }
    }

    override fun remove(key: K): V? {
        while (true) {
            val current = ref.get()
            // Returning early skips the copy and the CAS when there is nothing to remove.
            if (!current.containsKey(key)) return null
            val updated = current - key
            if (ref.compareAndSet(current, updated)) return current[key]
        }
    }

    override fun putAll(from: Map<out K, V>) {
        while (true) {
            val current = ref.get()
            val updated = current + from
            if (ref.compareAndSet(current, updated)) return
        }
    }

    override fun clear() {
        // A plain set is enough here because the result doesn't depend on the previous snapshot.
        ref.set(emptyMap())
    }

    override val keys: MutableSet<K> = KeysView()
    override val values: MutableCollection<V> = ValuesView()
    override val entries: MutableSet<MutableMap.MutableEntry<K, V>> = EntriesView()

    /** Shared iterator machinery: the iterator walks an immutable snapshot and performs removals through the CAS loop. */
    private inner class SnapshotIterator<T>(
        private val project: (Map.Entry<K, V>) -> T,
    ) : MutableIterator<T> {
        // The snapshot is taken when the iterator is created. Later writes never appear in the
        // iteration, but remove() acts on the live map.
        private val snapshot: Iterator<Map.Entry<K, V>> = ref.get().entries.iterator()
        private var last: Map.Entry<K, V>? = null

        override fun hasNext(): Boolean = snapshot.hasNext()
        override fun next(): T {
            val next = snapshot.next()
            last = next
            return project(next)
        }

        override fun remove() {
            val entry = last ?: error("next() has not been called, or remove() was already called")
            last = null
            // Removal is by key on the live map, so it succeeds even if the value changed since
            // the snapshot.
            removeKey(entry.key)
        }
    }

    private fun removeKey(key: K): Boolean {
        while (true) {
            val current = ref.get()
            if (!current.containsKey(key)) return false
            val updated = current - key
            if (ref.compareAndSet(current, updated)) return true
        }
    }

    /** Removes [key] only while it is still mapped to [value]. */
    private fun removeMapping(key: K, value: V): Boolean {
        while (true) {
            val current = ref.get()
            // The containsKey check is needed because current[key] is also null for an absent key.
            // Without it, removeMapping(k, null) would succeed for a key that isn't there.
            if (!current.containsKey(key) || current[key] != value) return false
            val updated = current - key
            if (ref.compareAndSet(current, updated)) return true
        }
    }

    /** Removes the first entry whose value equals [value]. */
    private fun removeFirstValue(value: V): Boolean {
        while (true) {
            val current = ref.get()
            // "First" follows the current snapshot's iteration order.
            val entry = current.entries.firstOrNull { it.value == value } ?: return false
            val updated = current - entry.key
            if (ref.compareAndSet(current, updated)) return true
        }
    }

    private inner class KeysView : AbstractMutableSet<K>() {
        /**
         * size reads the live map while iterators read a snapshot, so the two can disagree under
         * concurrent writes.
         */
        override val size: Int get() = this@CopyOnWriteMutableMap.size
        override fun contains(element: K): Boolean = this@CopyOnWriteMutableMap.containsKey(element)
        override fun iterator(): MutableIterator<K> = SnapshotIterator { it.key }
        override fun add(element: K): Boolean = throw UnsupportedOperationException("CopyOnWriteMutableMap.keys does not support add")
        override fun remove(element: K): Boolean = removeKey(element)
        override fun clear() = this@CopyOnWriteMutableMap.clear()
    }

    private inner class ValuesView : AbstractMutableCollection<V>() {
        override val size: Int get() = this@CopyOnWriteMutableMap.size
        override fun contains(element: V): Boolean = this@CopyOnWriteMutableMap.containsValue(element)
        override fun iterator(): MutableIterator<V> = SnapshotIterator { it.value }
        override fun add(element: V): Boolean = throw UnsupportedOperationException("CopyOnWriteMutableMap.values does not support add")
        override fun remove(element: V): Boolean = removeFirstValue(element)
        override fun clear() = this@CopyOnWriteMutableMap.clear()
    }

    private inner class EntriesView : AbstractMutableSet<MutableMap.MutableEntry<K, V>>() {
        override val size: Int get() = this@CopyOnWriteMutableMap.size

        override fun contains(element: MutableMap.MutableEntry<K, V>): Boolean {
            val current = ref.get()
            // Same absent-versus-null distinction as removeMapping: an entry with a null value
            // matches only a key that is present.
            return current.containsKey(element.key) && current[element.key] == element.value
        }

        override fun iterator(): MutableIterator<MutableMap.MutableEntry<K, V>> = SnapshotIterator { WriteThroughEntry(it.key, it.value) }

        override fun add(element: MutableMap.MutableEntry<K, V>): Boolean = throw UnsupportedOperationException("CopyOnWriteMutableMap.entries does not support add")
        override fun remove(element: MutableMap.MutableEntry<K, V>): Boolean = removeMapping(element.key, element.value)
        override fun clear() = this@CopyOnWriteMutableMap.clear()
    }

    /**
     * Write-through entry: [setValue] puts the new value into the backing map and keeps [current] in sync for
     * subsequent [value]/[toString]/[hashCode] calls.
     */
    private inner class WriteThroughEntry(
        override val key: K,
        private var current: V,
    ) : MutableMap.MutableEntry<K, V> {
        override val value: V get() = current

        override fun setValue(newValue: V): V {
            val old = current
            this@CopyOnWriteMutableMap.put(key, newValue)
            // current is updated after the put so that value and equals see the write, even though
            // the iterator's snapshot still holds the old value.
            current = newValue
            return old
        }

        override fun equals(other: Any?): Boolean = other is Map.Entry<*, *> && other.key == key && other.value == current

        override fun hashCode(): Int {
            val keyHash = key.hashCode()
            val valueHash = current.hashCode()
            // key xor value matches the Map.Entry hash contract, so these entries hash equal to
            // other entries with the same key and value. A null key or value hashes to 0.
            return keyHash xor valueHash
        }

        override fun toString(): String = "$key=$current"
    }
}
