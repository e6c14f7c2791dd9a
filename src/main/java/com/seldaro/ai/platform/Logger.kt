/*
 * Builds one timestamped entry per call and passes it to each installed sink in list order, on the
 * calling thread.
 */
package com.seldaro.ai.platform

/** App-wide logger: each call becomes one [LogEntry] handed to every sink in [sinks]. */
object Logger {
    /**
     * Volatile so a replacement list assigned on one thread is seen by logging calls made on other
     * threads.
     */
    @Volatile
    var sinks: List<LogSink> = listOf(ConsoleSink())

    fun d(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.DEBUG, tag, message, throwable)

    fun i(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.INFO, tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.ERROR, tag, message, throwable)

    private fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
        // The timestamp is taken once, so every sink records the same time for an entry.
        val entry = LogEntry(level, tag, message, throwable, System.currentTimeMillis())
        // A sink that throws keeps the remaining sinks from receiving the entry, and the exception
        // reaches the caller.
        sinks.forEach { it.write(entry) }
    }
}
