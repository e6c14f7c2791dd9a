package com.seldaro.ai.platform

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class BufferedAsyncSink(private val delegate: LogSink) : LogSink {

    /**
     * The channel is UNLIMITED, so write() never suspends and never drops an entry while the sink
     * is open.
     */
    private val channel = Channel<LogEntry>(Channel.UNLIMITED)
    // Each drain/flush pushes its own deferred into this FIFO channel and then
    // a sentinel into the main channel. The consumer pops one deferred per
    // observed sentinel, so waiters are completed in submission order.
    private val pendingMarkers = Channel<kotlinx.coroutines.CompletableDeferred<Unit>>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private companion object {
        // The consumer matches the sentinel by identity (===), so a caller entry with the same
        // fields is still written to the delegate.
        private val SENTINEL_ENTRY = LogEntry(
            level = LogLevel.DEBUG,
            tag = "__flush__",
            message = "",
            throwable = null,
            timestampEpochMs = 0L,
        )
    }

    init {
        scope.launch {
            for (entry in channel) {
                if (entry === SENTINEL_ENTRY) {
                    // This sentinel was injected by some drain() or flush() call;
                    // pop one waiter and complete it.
                    pendingMarkers.tryReceive().getOrNull()?.complete(Unit)
                    continue
                }
                // Each delegate failure is caught per entry, so one bad entry does not end the
                // consume loop. It is reported with println, not through the sink.
                try {
                    delegate.write(entry)
                } catch (e: kotlin.Throwable) {
                    println("BufferedAsyncSink delegate threw: ${e::class.simpleName}: ${e.message}")
                }
            }
        }
    }

    override fun write(entry: LogEntry) {
        // Always inline-accepted. The channel is UNLIMITED, so trySend does
        // not drop entries while the sink is open.
        channel.trySend(entry)
    }

    /**
     * Suspend until every entry written before this call has been handed to
     * the underlying delegate.
     *
     * Registers a new pending marker, then injects a sentinel into the main
     * channel. The consumer pops one sentinel and the head of pendingMarkers
     * together, so concurrent drains get distinct waiters.
     */
    suspend fun drain() {
        // The marker must be queued before the sentinel. Otherwise the consumer could reach the
        // sentinel while pendingMarkers is empty, tryReceive would return null, and this drain
        // would never resume.
        val marker = kotlinx.coroutines.CompletableDeferred<Unit>()
        pendingMarkers.trySend(marker)
        // After sentinel is enqueued, every entry submitted BEFORE this
        // instant is at-or-before the sentinel's position in the main
        // channel. When the consumer pops the sentinel it completes the
        // marker this drain registered.
        channel.trySend(SENTINEL_ENTRY)
        // This returns only after the consumer has reached this call's sentinel.
        marker.await()
    }

    /** Non-suspending variant: enqueues a sentinel without waiting for it. */
    fun flush() {
        // Flush still registers a marker so sentinels and markers stay paired one to one. A bare
        // sentinel would complete a later drain's waiter before that drain's own entries were
        // written.
        val marker = kotlinx.coroutines.CompletableDeferred<Unit>()
        pendingMarkers.trySend(marker)
        channel.trySend(SENTINEL_ENTRY)
        // We can't `await` here (non-suspend), but we've at least
        // enqueued a sentinel; callers who need the wait use drain().
    }

    /**
     * Call drain() first if queued entries must reach the delegate. cancel() stops the consumer
     * without waiting for the rest of the queue. After close, write() has its trySend result
     * ignored and the entry is discarded.
     */
    fun close() {
        channel.close()
        pendingMarkers.close()
        scope.cancel()
    }
}
