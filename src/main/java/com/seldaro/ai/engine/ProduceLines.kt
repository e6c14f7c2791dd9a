package com.seldaro.ai.engine

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/** Producer side of [consumeLines]. Reads lines off [body] and pushes them through
 *  [lineChannel]. The body is always cancelled and the channel always closed on the way out. */
internal suspend fun CoroutineScope.produceLines(
    perLineTimeoutMs: Long,
    lineChannel: Channel<String>,
    body: ByteReadChannel,
) {
    try {
        while (isActive) {
            // The timeout covers each line separately, not the whole stream. A null result can
            // only mean the timeout expired.
            val read = withTimeoutOrNull(perLineTimeoutMs) {
                readStreamLine(body)
            }
            if (read == null) {
                // Closing with a cause makes the consumer's loop throw it.
                lineChannel.close(EngineTimeoutException("No response from engine after ${perLineTimeoutMs}ms"))
                return
            }
            val next = read.value
            if (next == null) break  // EOF
            // Blank lines never reach the consumer.
            if (next.isNotBlank()) lineChannel.send(next)
        }
    } catch (t: Throwable) {
        val pending = when (t) {
            is EngineTimeoutException -> t
            is EngineException -> t
            else -> EngineException("Engine stream read failed: ${t.message}", t)
        }
        lineChannel.close(pending)
    } finally {
        runCatching { body.cancel(null) }
        // This has no effect if the channel was already closed with an error.
        lineChannel.close()
    }
}
