/*
 * Runs one remote chat turn as a flow extension: it parses the model id, resolves the target,
 * builds a client, then streams the reply. Each non-empty delta is appended to one buffer, and a
 * partial chunk carrying all text so far is emitted. Stream errors are stored rather than
 * rethrown, so after collection ends exactly one terminal or error chunk follows.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.remote.RemoteChatRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch

/**
 * One chat turn against a remote training target. Every failure (unknown model id, unknown target,
 * no client, a failing stream) is emitted as an error chunk instead of being thrown.
 */
internal suspend fun FlowCollector<ChatChunk>.emitRemoteChat(
    model: String,
    provider: SeldaroLocalLlmProvider,
    path: SeldaroLocalLlmProvider.RemotePath,
    messages: List<ChatMessage>,
    tools: List<ToolDefinition>,
    maxTokens: Int?,
) {
    val ref =
        RemoteModelRef.parse(model)
            ?: return emit(
                provider.errorChunk(classifiedText(
                        "'$model' is not a remote model id",
                        "model_not_found",
                        "Remote models are named @<target>/<model id>.",
                        null)))

    val target =
        path.targets[ref.target]
            ?: return emit(
                provider.errorChunk(classifiedText(
                        "No remote training target named '${ref.target}' is configured",
                        "model_not_found",
                        "Configured targets: " +
                            path.targets.targets.value.joinToString(", ") { it.name }.ifBlank { "(none)" } + ".",
                        "Add the target again, or pick another model.")))

    // Names the target and the model that failed to answer.
    val naming = "${target.name} couldn't answer with ${ref.modelId}"

    val client =
        try {
            path.clientFor(target)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled collector stops instead of receiving an
            // error chunk.
            throw e
        } catch (e: Exception) {
            // No client could be built for this target.
            return emit(provider.errorChunk(provider.remoteFailureText(naming, e)))
        }

    val request =
        RemoteChatRequest(ref.modelId, provider.withTools(messages, tools).remotePromptMessages(), maxTokens)

    val text = StringBuilder()
    var finishReason: String? = null
    var failure: Throwable? = null
    // The catch operator only sees upstream errors from the client stream; an exception thrown
    // while emitting downstream still propagates.
    client.chat(request).catch { failure = it }.collect { chunk ->
        if (chunk.delta.isNotEmpty()) {
            text.append(chunk.delta)
            // Partials are cumulative: deltas "He" then "llo" emit "He" and then "Hello".
            emit(provider.partialChunk(text.toString()))
        }
        if (chunk.finished) finishReason = chunk.finishReason
    }

    // The captured var is copied into a local val so the null check can smart-cast it.
    val error = failure
    if (error == null) return emit(provider.terminalChunk(text.toString(), tools, finishReason ?: "stop"))
    Logger.w("SeldaroLocalLlmProvider", "remote chat on ${target.name} failed: ${error.message}")
    emit(provider.errorChunk(provider.remoteFailureText(naming, error)))
}
