/*
 * Keeps the newest log entries in memory, dropping the oldest once the count passes maxEntries.
 */
package com.seldaro.ai.platform

class BufferSink(private val maxEntries: Int = 1000) : LogSink {
    private val _entries = ArrayDeque<LogEntry>()
    /**
     * Returns a copy, so callers get a snapshot that later writes or clears do not change.
     */
    val entries: List<LogEntry> get() = _entries.toList()

    override fun write(entry: LogEntry) {
        _entries.addLast(entry)
        while (_entries.size > maxEntries) {
            _entries.removeFirst()
        }
    }

    fun clear() { _entries.clear() }

    fun getLevelEntries(level: LogLevel): List<LogEntry> =
        entries.filter { it.level == level }
}
