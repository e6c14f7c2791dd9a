/*
 * Rejects engine responses outside 200..299 with their body text; otherwise streams the body
 * through a bounded channel, where a launched producer reads lines and this coroutine parses each
 * into the collector.
 */
package com.seldaro.ai.engine

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun handleResponse(
    response: HttpResponse,
    client: EngineClient,
    collector: FlowCollector<EngineToken>,
    tokenTimeoutMs: Long,
) {
    val code = response.status.value
    if (code !in 200..299) {
        val body = response.bodyAsText()
        throw EngineException("Engine returned HTTP $code: $body")
    }
    val body = response.bodyAsChannel()
    // Bounded mailbox: when the consumer (collector) stalls, the producer suspends
    // instead of buffering the entire response in memory.
    val lineChannel = Channel<String>(capacity = 256)
    // The per-line wait is capped at one minute, so a 120000 ms token timeout becomes 60000 ms
    // while a 5000 ms one stays 5000 ms.
    val perLineTimeout = minOf(tokenTimeoutMs, 60_000L)
    coroutineScope {
        consumeLines(client, collector, perLineTimeout, lineChannel, body)
    }
}
