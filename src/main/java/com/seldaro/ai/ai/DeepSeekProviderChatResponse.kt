/*
 * Handles one HTTP response from a DeepSeek chat completion attempt. On status 200 it reads the
 * body as a server-sent-event stream and forwards text deltas as ChatChunks. It also gathers
 * tool-call fragments by stream index and ends with exactly one done chunk carrying the finished
 * tool calls. On any other status it either throws ProviderError.BadResponse or sets shouldRetry,
 * and possibly retryDelayMs, through the Ref holders. Those holders are out-values shared with the
 * caller, and emittedContent turns true once any text has been emitted.
 */
package com.seldaro.ai.ai

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.ByteReadChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun DeepSeekProvider.handleChatResponse(
    response: HttpResponse,
    retryableStatuses: Set<Int>,
    attempt: Ref.IntRef,
    maxAttempts: Int,
    retryDelayMs: Ref.LongRef,
    shouldRetry: Ref.BooleanRef,
    flowCollector: FlowCollector<ChatChunk>,
    isReasoner: Boolean,
    emittedContent: Ref.BooleanRef,
) {
    val status = response.status.value

    when (status) {
        200 -> {
            val byteChannel: ByteReadChannel = response.bodyAsChannel()
            val flow = byteChannel.parseSseStream()
            // Tool call accumulators in arrival order, plus a lookup by stream index.
            val acc      = mutableListOf<DeepSeekProvider.AccumulatedToolCall>()
            val accByIndex        = mutableMapOf<Int, DeepSeekProvider.AccumulatedToolCall>()
            val usage             = Ref.ObjectRef<DeepSeekProvider.UsageAccum?>()
            val doneEmitted       = Ref.BooleanRef()

            flow.collect { line ->
                if (line == "[DONE]") {
                    // The done chunk carries null rather than an empty list when no tool calls
                    // arrived. return@collect only ends this lambda call, so any lines after the
                    // sentinel are still parsed.
                    val finalCalls = acc.map { it.toToolCallData(json) }.ifEmpty { null }
                    flowCollector.emit(ChatChunk(content = "", toolCalls = finalCalls, done = true))
                    doneEmitted.element = true
                    return@collect
                }

                val chunk = try {
                    // Lines that fail to decode are skipped silently instead of failing the
                    // stream.
                    json.decodeFromString<DeepSeekProvider.CompletionStreamChunk>(line)
                } catch (_: Exception) { return@collect }

                // Track usage and cache tokens
                chunk.usage?.let { u ->
                    usage.element = DeepSeekProvider.UsageAccum(
                        promptTokens     = u.prompt_tokens,
                        completionTokens = u.completion_tokens,
                        cacheHitTokens   = u.prompt_cache_hit_tokens ?: 0,
                        cacheMissTokens  = u.prompt_cache_miss_tokens ?: 0,
                        costUsd          = estimateDeepSeekCost(
                            model     = model,
                            promptT   = u.prompt_tokens,
                            compT     = u.completion_tokens,
                            cacheHitT = u.prompt_cache_hit_tokens ?: 0,
                            cacheMissT = u.prompt_cache_miss_tokens ?: 0,
                            reasoning = isReasoner,
                        ),
                    )
                }

                // A chunk with no choices has already updated usage above before it is skipped
                // here.
                val choice = chunk.choices.firstOrNull() ?: return@collect

                // Stream text deltas
                if (!choice.delta.content.isNullOrEmpty()) {
                    emittedContent.element = true
                    flowCollector.emit(ChatChunk(content = choice.delta.content))
                }

                // Accumulate tool call deltas from this chunk.
                val deltaCalls = choice.delta.tool_calls ?: choice.delta.function_call?.let { fc ->
                    listOf(
                        DeepSeekProvider.DeltaToolCall(
                            id       = null, index    = 0,
                            function = DeepSeekProvider.DeltaFunction(name = fc.name, arguments = fc.arguments),
                        )
                    )
                } ?: return@collect

                // tool_calls takes precedence. A lone function_call is treated as index 0 with no
                // id, so its fragments merge into the slot keyed "idx:0". Chunks with neither stop
                // before this loop.
                for (deltaCall in deltaCalls) {
                    val argsFragment = deltaCall.function?.arguments
                    val nameFragment = deltaCall.function?.name
                    // Fragments are matched by index because id may be null on continuations. For
                    // example, index 1 with arguments {"a" and then :1} ends as {"a":1}.
                    val existingAcc  = accByIndex[deltaCall.index]
                    if (existingAcc == null) {
                        // First fragment: open a new accumulator slot.
                        val opened = DeepSeekProvider.AccumulatedToolCall(
                            canonicalKey = deltaCall.id ?: "idx:${deltaCall.index}",
                            name         = nameFragment ?: "",
                            arguments    = argsFragment ?: "",
                        )
                        // acc keeps the order in which calls were first seen for the final list,
                        // while accByIndex is used only for lookup.
                        acc.add(opened)
                        accByIndex[deltaCall.index] = opened
                    } else {
                        // Continuation: the name may arrive on a later fragment.
                        if (!nameFragment.isNullOrBlank()) {
                            // Blank names are ignored, so an empty later fragment cannot erase a
                            // name that has already arrived.
                            existingAcc.name = nameFragment
                        }
                        // Concatenate argument fragments in arrival order.
                        if (argsFragment != null) {
                            existingAcc.arguments += argsFragment
                        }
                    }
                }
            }

            // Stream ended without a done frame: emit it with the accumulated tool calls.
            if (!doneEmitted.element) {
                // This covers a stream that closes without the [DONE] line, so the caller still
                // receives exactly one done chunk.
                val finalCalls = acc.map { it.toToolCallData(json) }.ifEmpty { null }
                flowCollector.emit(ChatChunk(content = "", toolCalls = finalCalls, done = true))
            }
        }

        else -> {
            val raw = response.bodyAsText()
            // The parsed provider message is used when available, otherwise the raw body text.
            val message = parseDeepSeekErrorMessage(raw) ?: raw
            // attempt is compared as a zero-based index. With maxAttempts 3, attempts 0 and 1 may
            // retry and attempt 2 throws.
            if (status !in retryableStatuses || attempt.element >= maxAttempts - 1) {
                throw ProviderError.BadResponse(status, message)
            }

            if (status == 429) {
                // Only whole seconds are parsed. An HTTP-date or a value below 1 leaves
                // retryDelayMs unchanged, 5 becomes 5000 ms, and 45 is capped to 30000 ms.
                val retryAfterSec = response.headers["Retry-After"]?.toLongOrNull()
                if (retryAfterSec != null && retryAfterSec >= 1) {
                    // If the server tells us exactly when to retry, listen (capped at 30s).
                    retryDelayMs.element = retryAfterSec.coerceAtMost(30L) * 1_000L
                }
            }
            // Retryable errors return normally with this flag set instead of throwing.
            shouldRetry.element = true
        }
    }
}
