package com.seldaro.ai.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A coalesced batch of changed file paths (in **delivery order**, already deduped). */
typealias FileChangeBatch = Set<String>

/**
 * A debounced view over a backend [FileWatcher].
 *
 * ## Coalescing model
 * Raw per-path ops from [delegate] accumulate in an internal ordered set (`pending`). Every op
 * cancels any in-flight **window timer** and resets it; when the timer finally fires (
 * [windowMs] of post-op quiet), the batch is flushed as one [FileChangeBatch]. So a continuous
 * stream of ops is held until there's a `windowMs` gap after the *last* op — that's what
 * "coalescing" means.
 *
 * Listeners wait up to [windowMs] after the last op before the batch emits. Callers that need
 * faster reactions can pass a smaller [windowMs] to the constructor.
 *
 * ## Downstream flow
 * The delegate is collected once on [start]; callers read the shared [changes] flow without
 * triggering a second collection.
 *
 * ## Lifecycle
 * [start]/[stop] forward to the delegate; [stop] also cancels the collector + flush coroutines
 * and is idempotent. When the delegate never emits, the debounce stays dormant.
 */
class DebouncedFileWatcher(
    private val delegate: FileWatcher,
    private val windowMs: Long = DEFAULT_WINDOW_MS,
) : FileWatcher {

    // Read once at construction; later changes on the delegate are not reflected.
    override val isSupported: Boolean = delegate.isSupported

    // tryEmit never suspends: up to 16 batches can wait for slow collectors, and a 17th is dropped
    // and logged. With no collectors, batches are discarded.
    private val _changes = MutableSharedFlow<FileChangeBatch>(extraBufferCapacity = 16)
    override val changes: Flow<FileChangeBatch> = _changes.asSharedFlow()

    /** Paths accumulated since the last flush — a [LinkedHashSet] preserves delivery order. */
    private val pending = LinkedHashSet<String>()

    /** Guards [pending] — the delegate's collector and the flush coroutine run concurrently. */
    private val mutex = Mutex()

    private var scope: CoroutineScope? = null
    private var collectorJob: Job? = null
    private var flushJob: Job? = null
    private var started = false

    override fun start(roots: Set<String>) {
        // Guarded so the delegate's flow is collected once per start/stop cycle; repeated start
        // calls only re-forward roots.
        if (!started) {
            started = true
            // SupervisorJob so a failing child doesn't cancel its siblings or the scope.
            val s = CoroutineScope(Dispatchers.Default + SupervisorJob())
            scope = s
            collectorJob = s.launch {
                delegate.changes.collect { batch ->
                    if (batch.isEmpty()) return@collect
                    mutex.withLock { pending.addAll(batch) }
                    // Cancel any in-flight flush and reset the window timer.
                    flushJob?.cancel()
                    // Only the newest timer survives. For example, ops at 0, 300 and 600 ms with
                    // the 500 ms default flush once, at 1100 ms.
                    flushJob = s.launch {
                        delay(windowMs)
                        val toEmit: FileChangeBatch? = mutex.withLock {
                            if (pending.isEmpty()) null
                            else pending.toSet().also { pending.clear() }
                        }
                        if (toEmit != null && toEmit.isNotEmpty()) {
                            val emitted = _changes.tryEmit(toEmit)
                            if (!emitted) Logger.w(TAG, "debounced emission dropped (buffer full, ${toEmit.size} paths)")
                        }
                    }
                }
            }
        }
        delegate.start(roots)
    }

    override fun stop() {
        delegate.stop()
        // Cancel any pending flush so no batch is emitted after stop.
        flushJob?.cancel()
        flushJob = null
        collectorJob?.cancel()
        collectorJob = null
        scope?.runCatching { cancel("DebouncedFileWatcher.stop") }
        scope = null
        // Cleared so a later start builds a fresh scope and collector.
        started = false
        pending.clear()
    }

    companion object {
        /** Default debounce window. */
        const val DEFAULT_WINDOW_MS: Long = 500

        private const val TAG = "DebouncedFileWatcher"
    }
}
