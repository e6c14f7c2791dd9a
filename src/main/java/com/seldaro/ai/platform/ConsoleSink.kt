package com.seldaro.ai.platform

/** Writes each entry to stdout. */
public class ConsoleSink : LogSink {
    /**
     * Synchronous, one line per entry.
     */
    override fun write(entry: LogEntry) {
        println(entry.formatted())
    }
}
