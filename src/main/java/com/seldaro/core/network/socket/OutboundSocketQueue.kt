package com.seldaro.core.network.socket

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.SeldaroClientConfig
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Thread-safe FIFO for socket frames waiting to be flushed to the server.
 *
 * Survives failed sends: [peek] never pops; [removeHead] removes only the oldest entry when it
 * matches what was sent. Use [drainAll] when orchestrating a bulk flush.
 *
 * The queue is in-memory by default but can be persisted via [attachPersistence]: every mutation
 * (after a short debounce) is flushed to disk using the configured [QueuePersistenceProvider], and
 * the buffer is restored from disk at attach time so offline messages survive an app restart/crash.
 */
class OutboundSocketQueue(private val maxSize: Int = 100) {

    /** A frame plus the monotonic sequence it was first enqueued under. */
    class Entry(val text: String, val seq: Long)

    /**
     * Each mutation swaps in a new list by compare-and-set and never edits the published one, so a
     * list reference obtained earlier is a stable snapshot.
     */
    private val buffer = AtomicReference<List<Entry>>(emptyList())
    /**
     * The first live sequence is 1; restored entries take zero-or-negative sequences from
     * restoredSeqFloor, so they always sort before live ones.
     */
    private val lastSeq = AtomicLong(0)

    /**
     * Sequences assigned to entries restored from disk are derived downward from here so they can
     * never collide with live enqueues, keeping FIFO order and uniqueness by instance.
     */
    private val restoredSeqFloor = AtomicLong(0)

    // Persistence wiring (no-op until attachPersistence is called)
    private var persistenceProvider: QueuePersistenceProvider = QueuePersistenceProvider.None

    private var persistenceLoader: QueuePersistenceLoader = QueuePersistenceLoader.None
    /**
     * SupervisorJob keeps one failed persist job from cancelling the scope and every later
     * persist.
     */
    private val persistScope = SeldaroScope.register(CoroutineScope(SupervisorJob()))

    /** Active (not yet completed) debounced persist task, so writes coalesce during bursts. */
    private val persistJob = AtomicReference<Job?>(null)

    /** Current number of queued frames. */
    val size: Int
        get() = buffer.get().size

    /**
     * Attach the disk persistence hooks and restore any previously persisted frames.
     *
     * Restored frames are prepended to memory so they retain their original FIFO order and
     * are flushed once the socket reconnects.
     */
    fun attachPersistence(
        provider: QueuePersistenceProvider,
        loader: QueuePersistenceLoader,
    ) {
        // Both hooks are set before restoreFromDisk runs, so the load uses the loader passed in
        // here.
        persistenceProvider = provider
        persistenceLoader = loader
        restoreFromDisk()
    }

    fun enqueue(frameText: String) {
        insert(newEntry(frameText))
    }

    /** Allocate a fresh entry (not yet in the queue). Identity is the handle used to confirm it. */
    internal fun newEntry(text: String): Entry = Entry(text, lastSeq.addAndGet(1))

    /**
     * Insert [entry] at its correct slotted position (see [slotted]) so it is delivered in the order
     * it was enqueued even when a slow caller races a faster one and enters late. On overflow the
     * oldest entries are evicted.
     */
    internal fun insert(entry: Entry) {
        while (true) {
            val current = buffer.get()
            val next0 = slotted(current, entry)
            // Overflow: drop the oldest entries beyond the cap.
            val next = if (next0.size > maxSize) next0.drop(next0.size - maxSize) else next0
            if (buffer.compareAndSet(current, next)) {
                schedulePersist()
                return
            }
        }
    }

    /** Peek the oldest entry without removing it, or null if empty. */
    internal fun peekEntry(): Entry? = buffer.get().firstOrNull()

    /**
     * Remove exactly this [entry] on confirmed publish. Identity-based, so a faster message from
     * another caller is never removed by mistake. Returns false if it was already removed.
     */
    internal fun confirm(entry: Entry): Boolean {
        while (true) {
            val current = buffer.get()
            // Matched by identity, so another entry with equal text is never removed.
            val idx = current.indexOfFirst { it === entry }
            if (idx < 0) return false
            val next = current.toMutableList().apply { removeAt(idx) }
            if (buffer.compareAndSet(current, next)) {
                schedulePersist()
                return true
            }
        }
    }

    /** Returns [current] with [entry] placed by sequence, or [current] unchanged if it is already queued. */
    private fun slotted(current: List<Entry>, entry: Entry): List<Entry> {
        // Fast path for the normal case: caller has the newest sequence, append to the tail.
        if (current.isEmpty() || current.last().seq < entry.seq) return current + entry

        // Idempotency guard: the same entry instance is already queued, so nothing is inserted.
        if (current.any { it === entry }) return current

        // The first entry with a higher sequence marks the slot. For sequences [3, 5, 7] and entry
        // 4, it goes in at index 1.
        val insertAt = current.indexOfFirst { it.seq > entry.seq }
        return current.toMutableList().apply { add(insertAt, entry) }
    }

    /** Peek the oldest queued frame without removing it, or null if empty. */
    fun peek(): String? = peekEntry()?.text

    /**
     * Remove the head only if it still equals [expected] (same instance as [peek]).
     * Returns true if it was removed.
     */
    fun removeHead(expected: String): Boolean {
        while (true) {
            val current = buffer.get()
            val head = current.firstOrNull() ?: return false
            // The string is compared by reference: pass the exact instance returned by peek. An
            // equal but distinct string returns false.
            if (head.text !== expected) return false
            val next = current.drop(1)
            if (buffer.compareAndSet(current, next)) {
                schedulePersist()
                return true
            }
        }
    }

    /**
     * Atomically remove and return every queued frame (FIFO). Returns empty list if already empty.
     * Frames are only removed together here; partial failure should re-[enqueue] unsent items.
     */
    fun drainAll(): List<String> {
        while (true) {
            val current = buffer.get()
            if (current.isEmpty()) return emptyList()
            // Once emptied, the scheduled persist saves null, which clears the stored value.
            if (buffer.compareAndSet(current, emptyList())) {
                schedulePersist()
                return current.map { it.text }
            }
        }
    }

    /**
     * Drop all queued frames. Also cancels any pending debounced persist and immediately overwrites
     * the persisted entry so no deleted message survives on disk.
     */
    fun clear() {
        buffer.set(emptyList())
        // Cancel the pending debounced write; the write below runs on the caller's thread.
        persistJob.getAndSet(null)?.cancel()
        persistToDisk()
    }

    /**
     * Force any pending debounced persist to be written synchronously, so the latest queue state is
     * on disk before the debounce timer fires.
     */
    fun flush() {
        persistJob.getAndSet(null)?.cancel()
        persistToDisk()
    }

    /**
     * Schedule a trailing debounced persist: mutations coalesce into one write that flushes [PERSIST_DEBOUNCE_MS]
     * after the last change, avoiding excessive disk I/O during bursts while still persisting promptly.
     *
     * If a mutation lands *during* an in-flight disk write (after its snapshot), the write is stale;
     * once the current pass finishes we immediately schedule another one so the newer state is not lost
     * if the process exits before the next natural mutation.
     */
    private fun schedulePersist() {
        while (true) {
            val existing = persistJob.get()
            // A pending job reads the buffer only when it fires, so it already covers this
            // mutation.
            if (existing != null && existing.isActive) return

            // The job starts lazily so it cannot run and clear persistJob before it has been
            // stored there.
            val job = persistScope.launch(start = CoroutineStart.LAZY) {
                delay(PERSIST_DEBOUNCE_MS)
                val snapshot = persistToDisk()
                // Clears the slot only if it still holds this job, so a newer job is never
                // detached.
                persistJob.compareAndSet(coroutineContext.job, null)
                // Any mutation installs a new list, so a different reference means the state
                // changed after the snapshot was taken.
                if (buffer.get() !== snapshot) {
                    schedulePersist()
                }
            }
            if (persistJob.compareAndSet(existing, job)) {
                job.start()
                return
            }
            // Another caller installed its job first; discard this unstarted one and re-check.
            job.cancel()
        }
    }

    /**
     * Snapshot the buffer and write it to storage via the provider. An empty buffer clears the
     * stored value.
     */
    private fun persistToDisk(): List<Entry> {
        val snapshot = buffer.get()
        val provider = persistenceProvider
        try {
            if (snapshot.isEmpty()) {
                // An empty queue is stored as null rather than "[]".
                provider.save(storageKey(), null)
                return snapshot
            }
            val key = storageKey()
            val json = AppJson.json.encodeToString(
                ListSerializer(String.serializer()),
                snapshot.map { it.text },
            )
            provider.save(key, json)
        } catch (e: Exception) {
            SeldaroLogger.e(TAG, "Failed to persist outbound queue: ${e.message}", e)
        }
        return snapshot
    }

    /** Per-app storage key so multiple app IDs never share an outbound queue on disk. */
    private fun storageKey(): String {
        // Read on every persist, so the key follows the current appId; a blank appId uses the bare
        // key.
        val appId = SeldaroClientConfig.appId
        return if (appId.isBlank()) PERSISTENCE_KEY else "${PERSISTENCE_KEY}_$appId"
    }

    /**
     * Load any previously persisted frames and re-seed the buffer in their original FIFO order. Each
     * restored frame gets a fresh entry whose sequence is derived downward from [restoredSeqFloor], so
     * sequences are unique by instance (exact-confirm can never remove the wrong frame) and strictly
     * before any live enqueue (restored frames sort first). A corrupt payload is logged and ignored so
     * startup is never blocked by persistence issues.
     */
    private fun restoreFromDisk() {
        try {
            val json = persistenceLoader.load(storageKey()) ?: return
            var restored = AppJson.json.decodeFromString(
                ListSerializer(String.serializer()),
                json,
            )
            // Respect the queue cap without dropping the NEWEST persisted frames; keep the tail.
            if (restored.size > maxSize) {
                // Example: with maxSize 100 and 150 persisted frames, only the last 100 are kept.
                restored = restored.takeLast(maxSize)
            }
            if (restored.isNotEmpty()) {
                // count is bounded by maxSize, so this can't underflow the signed Long range
                val base = restoredSeqFloor.addAndGet(-restored.size.toLong())
                val positioned = restored.mapIndexed { i, text -> Entry(text, base + i) }
                // Prepend so previously persisted (older) messages are sent first; the cap keeps the newest.
                buffer.getAndUpdate { live -> (positioned + live).takeLast(maxSize) }
            }
        } catch (e: Exception) {
            SeldaroLogger.e(TAG, "Failed to restore outbound queue: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG = "OutboundSocketQueue"

        /** Storage key the queue is persisted under (bucketed by app id at runtime). */
        const val PERSISTENCE_KEY: String = "offline_outbound_queue"

        /** Quiet period after the last mutation before the queue is persisted. */
        private const val PERSIST_DEBOUNCE_MS: Long = 500
    }
}
