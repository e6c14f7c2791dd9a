/*
 * Processes one HTTP response from a streaming chat request. A 200 response streams its
 * server-sent events through ChatStreamCollector, which emits ChatChunk values to the shared
 * collector. If that stream never signals completion, a terminal chunk is emitted here. For any
 * other status, the code either signals a retry by setting the shared attempt-related Ref fields
 * and returning, or throws BadResponse. A retry is never performed here; the code that owns the
 * Refs reads shouldRetry and retryDelayMs after invoke returns.
 */
package com.seldaro.ai.ai

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtMost
import kotlin.text.toLongOrNull
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles the chat response from Mistral API.
 */
internal class ChatResponseHandler(
    private val provider: MistralProvider,
    private val retryableStatuses: Set<Int>,
    private val attempt: Ref.IntRef,
    private val maxAttempts: Int,
    private val retryDelayMs: Ref.LongRef,
    private val shouldRetry: Ref.BooleanRef,
    private val collector: FlowCollector<ChatChunk>,
    private val emittedContent: Ref.BooleanRef
) {
    suspend operator fun invoke(response: HttpResponse) {
        val status = response.status.value
        if (status == 200) {
            val channel = response.bodyAsChannel()
            val accumulatedToolCalls = mutableListOf<MistralProvider.AccumulatedToolCall>()
            val sawDone = Ref.BooleanRef()
            parseSseStream(channel).collect(
                ChatStreamCollector(
                    sawDone = sawDone,
                    accumulatedToolCalls = accumulatedToolCalls,
                    collector = collector,
                    provider = provider,
                    indexToSlot = mutableMapOf(),
                    finishReason = Ref.ObjectRef(),
                    emittedContent = emittedContent
                )
            )
            // Stream ended without [DONE]: emit a terminal chunk.
            if (!sawDone.element) {
                // The collector sets sawDone on [DONE] or on a tool_calls finish reason, so this
                // branch runs only when the stream ended with neither; an empty tool list is sent
                // as null.
                val toolCalls = if (accumulatedToolCalls.isNotEmpty()) {
                    accumulatedToolCalls.map { it.toToolCallData(provider.json) }
                } else null
                collector.emit(ChatChunk(content = "", toolCalls = toolCalls, done = true))
            }
            return
        }
        val errorText = response.bodyAsText()
        val errorMessage = provider.parseMistralErrorMessage(errorText) ?: errorText

        // With maxAttempts 3, attempt values 0 and 1 request a retry and 2 throws.
        if (status in retryableStatuses && attempt.element < maxAttempts - 1) {
            if (status == 429) {
                val retryAfterSec = response.headers["Retry-After"]?.toLongOrNull()
                // Only integer seconds are accepted; a date-form or sub-second header leaves
                // retryDelayMs as it was. For example, 120 is capped to 30, giving 30000 ms.
                if (retryAfterSec != null && retryAfterSec >= 1) {
                    val waitSec = retryAfterSec.coerceAtMost(30)
                    retryDelayMs.element = waitSec * 1000
                }
            }
            shouldRetry.element = true
            return
        }
        // errorMessage falls back to the raw body when no structured message can be parsed.
        throw ProviderError.BadResponse(statusCode = status, body = errorMessage)
    }
}
