package com.seldaro.core.network.sse

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout

/**
 * Streams Server-Sent Events over a single Ktor GET request, reading the response body
 * incrementally instead of buffering it the way a plain request would.
 *
 * - [lastEventId], when set, is sent as the `Last-Event-ID` header on connect/reconnect.
 *   It is also the initial [SseEvent.id] until the stream sends its own `id:` field.
 * - [idleTimeoutMs] bounds how long any single read may block before the connection is
 *   treated as dead (see [SseIdleTimeoutException]).
 * - Collection ends cleanly if the server closes the stream; any actual transport error
 *   propagates out of [subscribe]'s flow instead of being swallowed.
 *
 * This class only knows how to read one connection's event stream — reconnection
 * policy (whether, and when, to call [subscribe] again after an error or clean end)
 * belongs to the caller.
 */
class SseClient(
    private val httpClient: HttpClient = HttpClient(),
) {

    fun subscribe(
        url: String,
        lastEventId: String? = null,
        idleTimeoutMs: Long = DEFAULT_IDLE_TIMEOUT_MS,
    ): Flow<SseEvent> = flow {
        val statement = httpClient.prepareGet(url) {
            // An empty id is treated like null and no header is sent.
            if (!lastEventId.isNullOrEmpty()) {
                header("Last-Event-ID", lastEventId)
            }
            // A normal SSE stream is open-ended, so requestTimeoutMillis (ktor's total
            // request timeout, which includes reading the body) must be disabled, not
            // just the connect timeout left alone — otherwise every stream would be cut
            // off at whatever requestTimeoutMillis defaults to.
            timeout {
                requestTimeoutMillis = Long.MAX_VALUE
                // Socket reads stay bounded so a silently dead connection still fails.
                socketTimeoutMillis = SOCKET_TIMEOUT_MS
            }
        }
        
        // The body channel is only readable inside this block, so all events are emitted from
        // here.
        statement.execute { response ->
            val channel: ByteReadChannel = response.bodyAsChannel()
            readSseEvents(channel, lastEventId, idleTimeoutMs) { event -> emit(event) }
        }
    }

    /**
     * Reads SSE lines from [channel] and passes each completed event frame to [emit].
     */
    internal suspend fun readSseEvents(
        channel: ByteReadChannel,
        lastEventId: String?,
        idleTimeoutMs: Long,
        emit: suspend (SseEvent) -> Unit,
    ) {
        // Unlike event and data, id is never reset at a blank line, so each emitted event carries
        // the most recent id seen, or lastEventId before any.
        var id: String? = lastEventId
        var event = "message"
        var data = mutableListOf<String>()
        while (true) {
            if (channel.isClosedForRead) break
            val line: String? = try {
                // The timeout covers one line read, not the whole stream, so any line, including a
                // `:` heartbeat, restarts the idle clock. A line longer than MAX_LINE_BYTES is
                // left to readUTF8Line's own limit handling.
                withTimeout(idleTimeoutMs) { channel.readUTF8Line(MAX_LINE_BYTES) }
            } catch (e: TimeoutCancellationException) {
                // A connection can stall forever without the server ever closing it
                // cleanly — treat that as an I/O failure instead of waiting on the
                // next line forever.
                throw SseIdleTimeoutException(idleTimeoutMs, e)
            }
            // End of stream; data gathered without a closing blank line is never emitted.
            if (line == null) break

            if (line.isEmpty()) {
                // Blank line ends the current event frame.
                if (data.isNotEmpty()) {
                    // Frames with no data lines emit nothing, though an id line in them still
                    // updates id. Data lines "a" and "b" become "a\nb".
                    emit(SseEvent(id, event, data.joinToString("\n")))
                }
                event = "message"
                data = mutableListOf()
                continue
            }

            if (line.startsWith(":")) continue // SSE comment (used as a keepalive heartbeat).

            // A bare "data" line with no colon adds an empty line. Unknown field names are
            // dropped.
            val (field, value) = parseSseFieldLine(line)
            when (field) {
                "id" -> id = value
                "event" -> event = value
                "data" -> data.add(value)
                "retry" -> Unit // Ignored; reconnection is up to the caller.
            }
        }
    }

    private fun parseSseFieldLine(line: String): Pair<String, String> {
        val colon = line.indexOf(':')
        if (colon < 0) return line to "" // A field name with no value at all.
        var value = line.substring(colon + 1)
        // "data:  x" yields " x".
        if (value.startsWith(" ")) value = value.substring(1) // Per the spec, strip one leading space only.
        return line.substring(0, colon) to value
    }

    companion object {
        /** Default limit on how long a single line read may block. */
        const val DEFAULT_IDLE_TIMEOUT_MS: Long = 90_000L

        /** Cap on a single SSE line, preventing a runaway/malformed response from growing unbounded. */
        const val MAX_LINE_BYTES: Int = 1_048_576

        /** Socket timeout applied to the streaming request. */
        const val SOCKET_TIMEOUT_MS: Long = 90_000L
    }
}
