package com.seldaro.core.log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Framework-level logger for seldaro-core internals.
 *
 * Platform-agnostic: zero Android imports.
 *
 * Usage:
 *   SeldaroLogger.d("MyHandler", "Setup called")
 *   SeldaroLogger.w("MyHandler", "Handler already exists, skipping injection")
 *   SeldaroLogger.e("MyHandler", "Crash in activate()", throwable)
 *
 * Default log message format:
 *   <LEVEL> [<tag>] <message>
 *
 * Consumers can route internal framework logs by assigning [logger].
 */
object SeldaroLogger {

    // A custom sink used instead of the default stdout/console sink.
    @Volatile
    var logger: ((level: Level, tag: String, message: String, throwable: Throwable?) -> Unit)? = null

    // Additionally notified of every emitted error (e.g. a crash reporter).
    @Volatile
    var onError: ((tag: String, message: String, throwable: Throwable?) -> Unit)? = null

    fun d(tag: String, message: String) = log(Level.DEBUG, tag, message)

    /** Lazily evaluate an expensive debug message (only computed if DEBUG is enabled). */
    fun d(tag: String, message: () -> String) {
        // The message lambda runs only when DEBUG passes minLevel, so a filtered call costs no
        // string building.
        if (Level.DEBUG.ordinal >= minLevel.ordinal) d(tag, message())
    }

    fun i(tag: String, message: String) = log(Level.INFO, tag, message)

    fun w(tag: String, message: String) = log(Level.WARN, tag, message)

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        // Errors skip asyncMode and are always dispatched on the calling thread, so they are
        // written before a crash can follow.
        if (Level.ERROR.ordinal >= minLevel.ordinal) {
            dispatch(LogEntry(Level.ERROR, tag, message, throwable))
            onError?.let {
                // A throwing onError is swallowed so that reporting never turns a logged error
                // into a new one.
                try { it(tag, message, throwable) } catch (_: Throwable) { /* a failing onError handler is ignored */ }
            }
        }
    }

    private data class LogEntry(
        val level: Level,
        val tag: String,
        val message: String,
        val throwable: Throwable?,
    )

    /** Log severity. Ordinal order is the priority order (lower = more verbose). */
    enum class Level { DEBUG, INFO, WARN, ERROR }

    /** When true, log entries are buffered and dispatched on a background coroutine. */
    @Volatile
    var asyncMode: Boolean = false

    /** Minimum severity to emit. Entries below this level are dropped. */
    @Volatile
    var minLevel: Level = Level.DEBUG

    // Buffers entries in async mode (non-blocking trySend); drained in order by a background coroutine.
    private val logChannel = Channel<LogEntry>(512)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // A single consumer drains the channel, so async entries reach the sink in send order.
        scope.launch {
            for (entry in logChannel) {
                try { dispatch(entry) } catch (_: Throwable) { /* a failing sink does not stop the drain */ }
            }
        }
    }

    private fun log(level: Level, tag: String, message: String, throwable: Throwable? = null) {
        if (level.ordinal < minLevel.ordinal) return
        val entry = LogEntry(level, tag, message, throwable)
        // trySend does not suspend. With 512 entries already queued, the entry is dropped.
        if (asyncMode) logChannel.trySend(entry) else dispatch(entry)
    }

    private fun dispatch(entry: LogEntry) {
        // The volatile field is read once, so a concurrent reassignment cannot swap sinks
        // mid-entry.
        val sink = logger
        if (sink != null) {
            sink.invoke(entry.level, entry.tag, entry.message, entry.throwable)
        } else {
            // Default console sink.
            println("${entry.level.name} [${entry.tag}] ${entry.message}")
            entry.throwable?.printStackTrace()
        }
    }
}
