package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Handle the result of a chat generation HTTP response.
 *
 * 200 → parse SSE stream and emit chunks. Any other status → parse the error, decide whether
 * to flag a retry (retryable status) or throw immediately (non-retryable like 401/403 or an
 * exhausted retry budget).
 */
internal suspend fun GeminiProvider.handleChatResponse(
    response: HttpResponse,
    retryableStatuses: Set<Int>,
    attempt: Ref.IntRef,
    maxAttempts: Int,
    retryDelayMs: Ref.LongRef,
    shouldRetry: Ref.BooleanRef,
    collector: FlowCollector<ChatChunk>,
    emittedContent: Ref.BooleanRef,
) {
    val status = response.status.value
    if (status == 200) {
        // Parse SSE chunks.
        val channel = response.bodyAsChannel()
        val rawFlow = parseSseStream(channel)
        // Collect into a local list so we can inspect it after the flow completes.
        val accumulatedCalls = mutableListOf<FunctionCall>()
        val sawTerminal = Ref.BooleanRef()
        val relay = GeminiChatCollector(
            provider = this,
            collector = collector,
            emittedContent = emittedContent,
            accumulatedCalls = accumulatedCalls,
            sawTerminal = sawTerminal,
        )
        rawFlow.collect(relay)

        // If the flow ended WITHOUT a terminal chunk (finishReason/done), emit a synthetic
        // done chunk so downstream always sees a clean end-of-stream signal.
        if (!sawTerminal.element) {
            Logger.d("GeminiProvider", "SSE stream closed without a terminal finishReason — emitting synthetic done chunk (functionCalls=${accumulatedCalls.size})")
            // functionCalls is null, not an empty list, when no calls were accumulated.
            collector.emit(
                ChatChunk(
                    content = "",
                    functionCalls = accumulatedCalls.takeIf { it.isNotEmpty() },
                    done = true,
                )
            )
        }
        return
    }

    // Non-200: classify.
    val errBody = response.bodyAsText()
    val apiMsg = parseGeminiErrorMessage(errBody) ?: errBody
    // This is checked before the retry branch, so auth failures throw even if their status is
    // listed as retryable.
    if (status == 401 || status == 403) {
        Logger.w("GeminiProvider", "auth error $status — not retrying")
        throw ProviderError.BadResponse(status, apiMsg)
    }
    // Attempts are counted from zero, so a retry is flagged only while another attempt remains:
    // with maxAttempts 3, attempts 0 and 1 retry and attempt 2 throws.
    if (status in retryableStatuses && attempt.element < maxAttempts - 1) {
        // Honor Retry-After when present (429).
        if (status == 429) {
            response.headers["Retry-After"]?.toLongOrNull()?.let { ra ->
                if (ra in 1..30) {
                    // Only a whole-second Retry-After of 1 to 30 replaces the delay, so "5" gives
                    // 5000 ms; other values and dates keep the current delay.
                    retryDelayMs.element = ra * 1000
                }
            }
        }
        Logger.w("GeminiProvider", "transient error $status — retrying in ${retryDelayMs.element}ms (attempt ${attempt.element + 1}/$maxAttempts)")
        // Signals a retry through shouldRetry instead of throwing, and emits nothing.
        shouldRetry.element = true
        return
    }
    // Non-retryable or exhausted.
    throw ProviderError.BadResponse(status, apiMsg)
}
