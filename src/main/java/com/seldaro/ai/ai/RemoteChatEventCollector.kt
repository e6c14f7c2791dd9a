/*
 * Adapts a remote chat event stream into ChatChunks. Opened events only log which backend serves
 * the model; Delta text is appended to the shared fullText buffer and forwarded as an unfinished
 * chunk; Completed stores its finish reason in the shared finish ref. No chunk emitted here is
 * marked done, so the caller reads fullText and finish after collection ends.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.remote.RemoteChatEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [kotlinx.coroutines.flow.FlowCollector] that consumes [RemoteChatEvent]
 * emissions, folds deltas into [fullText], records the finish reason,
 * and emits [ChatChunk]s to the caller.
 */
internal class RemoteChatEventCollector(
    private val target: TrainingTarget,
    private val ref: RemoteModelRef,
    private val fullText: StringBuilder,
    private val collector: FlowCollector<ChatChunk>,
    private val finish: Ref.ObjectRef<String?>,
) : kotlinx.coroutines.flow.FlowCollector<RemoteChatEvent> {
    override suspend fun emit(event: RemoteChatEvent) {
        when (event) {
            is RemoteChatEvent.Opened ->
                Logger.d(
                    "SeldaroLocalLlmProvider",
                    "${target.name} serves ${ref.modelId} on ${event.backend ?: "an unnamed backend"}"
                )

            is RemoteChatEvent.Delta -> {
                // Appending before forwarding keeps fullText complete even if the downstream emit
                // suspends or throws.
                fullText.append(event.text)
                collector.emit(ChatChunk(content = event.text, done = false))
            }

            is RemoteChatEvent.Completed -> finish.element = event.finishReason
        }
    }
}
