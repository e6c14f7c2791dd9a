package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readLine
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

/**
 * SSE (Server-Sent Events) stream parser.
 *
 * - Handles event, data, id, and retry fields
 * - Supports multi-line data fields (joined with \n)
 * - Ignores comments (lines starting with :)
 * - Ignores unknown fields
 * - Strips a trailing \r from each line
 *
 * If the stream ends while an event is still being accumulated, that event
 * is emitted as well.
 */
class SseParser(private val channel: ByteReadChannel) {
    /**
     * Stays 3000 until a retry field holds a valid integer, and is updated even if that event is
     * never dispatched.
     */
    var reconnectDelayMs: Long = 3000
        private set
    /**
     * Persists across events, so a later event without an id carries the previous one.
     */
    var lastEventId: String? = null
        private set

    fun parseEvents(): Flow<SseEvent> = flow {
        var eventType = "message"
        val dataBuilder = StringBuilder()
        var lastId: String? = null
        var retry: Long? = null
        var hasData = false
        var firstLine = true

        while (currentCoroutineContext().isActive) {
            // Null means the stream ended; any pending event is flushed after the loop.
            val line = channel.readLine() ?: break

            val normalizedLine = if (line.endsWith('\r')) line.dropLast(1) else line

            // Strip UTF-8 BOM from the first line if present
            val trimmedLine = if (firstLine) {
                firstLine = false
                if (normalizedLine.startsWith("\uFEFF")) normalizedLine.removePrefix("\uFEFF") else normalizedLine
            } else normalizedLine

            when {
                // An event with no data line is dropped, and its id is not recorded.
                trimmedLine.isEmpty() -> {
                    // Blank line = dispatch the accumulated event
                    if (hasData) {
                        // Update lastEventId if a new one was parsed
                        val id = lastId ?: lastEventId
                        if (id != null) {
                            lastEventId = id
                        }
                        emit(SseEvent(eventType, dataBuilder.toString(), id, retry))
                    }
                    // Reset for next event
                    eventType = "message"
                    dataBuilder.clear()
                    lastId = null
                    retry = null
                    hasData = false
                }
                trimmedLine.startsWith(":") -> {
                    // Comment - ignore per SSE spec
                }
                else -> {
                    val colonIdx = trimmedLine.indexOf(':')
                    if (colonIdx < 0) {
                        // No colon: treat entire line as field name with empty value
                        when (trimmedLine) {
                            "data" -> {
                                // A bare data line adds an empty line, e.g. "data: a" then "data"
                                // gives "a" plus a newline.
                                if (hasData) dataBuilder.append('\n')
                                hasData = true
                            }
                            "event" -> Logger.d("SseParser", "Bare 'event' line without value; preserving previous event type")
                            "id" -> lastId = ""
                        }
                    } else {
                        // Only the first colon splits, so "data: a:b" yields the value "a:b".
                        val field = trimmedLine.substring(0, colonIdx)
                        var value = trimmedLine.substring(colonIdx + 1)
                        // Strip single leading space after colon (per spec)
                        if (value.isNotEmpty() && value[0] == ' ') {
                            // Only one space is removed: "data:  x" yields " x".
                            value = value.substring(1)
                        }

                        when (field) {
                            "event" -> eventType = value.ifEmpty { "message" }
                            "data" -> {
                                // Multi-line data join: each data field appends with \n separator
                                if (hasData) dataBuilder.append('\n')
                                dataBuilder.append(value)
                                hasData = true
                            }
                            "id" -> {
                                // An id containing NUL is ignored, and any earlier id in this
                                // event is kept.
                                if (!value.contains('\u0000')) {
                                    lastId = value
                                }
                            }
                            "retry" -> {
                                // Non-numeric values leave both the delay and this event's retry
                                // unchanged.
                                val ms = value.toLongOrNull()
                                if (ms != null) {
                                    reconnectDelayMs = ms
                                    retry = ms
                                }
                            }
                            // Unknown fields: silently ignored
                        }
                    }
                }
            }
        }

        // Stream ended: emit any event still being accumulated.
        if (hasData) {
            val id = lastId ?: lastEventId
            if (id != null) {
                lastEventId = id
            }
            emit(SseEvent(eventType, dataBuilder.toString(), id, retry))
        }
    }
}
