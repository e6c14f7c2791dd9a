package com.seldaro.ai.engine

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Launches the producer for [body] and parses each line from [lineChannel] into [collector].
 *  The producer owns the body and the per-line timeout; it is cancelled once the consumer
 *  finishes. */
internal suspend fun CoroutineScope.consumeLines(
    client: EngineClient,
    collector: FlowCollector<EngineToken>,
    perLineTimeoutMs: Long,
    lineChannel: Channel<String>,
    body: ByteReadChannel,
) {
    // The producer runs alongside the loop below, filling the channel.
    val producerJob = launch { produceLines(perLineTimeoutMs, lineChannel, body) }
    try {
        for (line in lineChannel) client.emitParsedToken(collector, line)
    } finally {
        // If the collector throws or stops early, this stops the producer, whose finally block
        // cancels the body.
        producerJob.cancel()
    }
}
