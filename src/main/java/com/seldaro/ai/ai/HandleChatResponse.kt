package com.seldaro.ai.ai

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Top-level helper that processes one HTTP response (success or error) from a
 * streaming `/chat/completions` call. Returns normally when the response was
 * a successful 200; sets [shouldRetry] to true if a retryable status code was
 * received and the caller should re-issue the request; throws [ProviderError]
 * on a non-retryable error or after the retry budget has been exhausted.
 */
private suspend fun handleChatResponse(
    response: HttpResponse,
    provider: OpenAIProvider,
    retryableStatuses: Set<Int>,
    attempt: Ref.IntRef,
    maxAttempts: Int,
    retryDelayMs: Ref.LongRef,
    shouldRetry: Ref.BooleanRef,
    collector: FlowCollector<ChatChunk>,
    emittedContent: Ref.BooleanRef,
) {
    val code = response.status.value
    if (code == 200) {
        val chunks = parseSseStream(response.bodyAsChannel())
        val accumulatedToolCalls = mutableListOf<OpenAIProvider.AccumulatedToolCall>()
        val usageBox = mutableMapOf<String, Int>()
        val finishReason = Ref.ObjectRef<String?>()
        val finalSent = Ref.BooleanRef()
        chunks.collect(
            ChatChunkCollector(
                finalSent, finishReason, collector,
                accumulatedToolCalls, provider, usageBox, emittedContent,
            ),
        )
        // A stream can end without the collector sending a final chunk, so one closing chunk with
        // isDone is emitted here; toolCalls is null rather than an empty list when nothing
        // accumulated.
        if (!finalSent.element) {
            val toolCallData = accumulatedToolCalls
                .map { it.toToolCallData(provider.json) }
                .takeIf { it.isNotEmpty() }
            collector.emit(ChatChunk(content = "", toolCalls = toolCallData, done = true))
        }
        return
    }
    // Error response
    val errorBody = response.bodyAsText()
    // Falls back to the raw body when no error message can be parsed.
    val errorMsg = provider.parseOpenAiErrorMessage(errorBody) ?: errorBody
    // attempt is zero-based: with maxAttempts 3, attempts 0 and 1 may retry and attempt 2 throws.
    if (code in retryableStatuses && attempt.element < maxAttempts - 1) {
        if (code == 429) {
            val retryAfter = response.headers["Retry-After"]?.toLongOrNull()
            // Only a whole-second Retry-After from 1 to 30 is honored, e.g. "5" gives 5000 ms;
            // otherwise the caller's delay stays.
            if (retryAfter != null && retryAfter in 1..30) {
                retryDelayMs.element = retryAfter * 1000
            }
        }
        shouldRetry.element = true
        return
    }
    throw ProviderError.BadResponse(code, errorMsg)
}
