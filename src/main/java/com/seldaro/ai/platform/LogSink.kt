package com.seldaro.ai.platform

/** One log record as handed to each [LogSink]. */
data class LogEntry(
    val level: LogLevel,
    val tag: String,
    val message: String,
    val throwable: Throwable?,
    val timestampEpochMs: Long,
) {
    /** `LEVEL [tag] message`, followed by the throwable's class and message when there is one. */
    fun formatted(): String = buildString {
        append(level.name).append(" [").append(tag).append("] ").append(message)
        throwable?.let { append(": ").append(it::class.simpleName).append(": ").append(it.message) }
    }
}

/** Destination of [Logger] output. */
interface LogSink {
    fun write(entry: LogEntry)
}
