/*
 * Adapts a local inference engine to the AIProvider interface. Availability and key validation
 * come from engine health checks, and model listing also warms up the first loaded model. The chat
 * function runs a fixed pipeline: it injects tool instructions as plain text, trims the history if
 * it is too long for a ~4096-token context, renders a ChatML prompt and streams the engine's
 * tokens as chunks. It ends with a closing chunk only when the stream was not cancelled.
 */
package com.seldaro.ai.ai

import kotlinx.serialization.json.JsonObject
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.EngineHealth
import com.seldaro.ai.engine.GenerationConfig
import com.seldaro.ai.platform.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Append the text-protocol tool instructions to a message list's system prompt, or prepend a
 * new system message carrying them when there is none. Returns [messages] unchanged when
 * [tools] is empty.
 */
fun injectLocalToolInstructions(messages: List<ChatMessage>, tools: List<ToolDefinition>): List<ChatMessage> {
    // Returns the very same list when there are no tools, so no system prompt is added at all.
    if (tools.isEmpty()) return messages
    val block = buildString {
        append("You can call tools to read and search THIS project's indexed code. To call a tool, ")
        append("output ONLY a single JSON object on its own line, nothing else:\n")
        append("""{"name": "<tool>", "arguments": { ... }}""")
        append("\nExample — to read a file, output exactly:\n")
        append("""{"name": "read_file", "arguments": {"path": "src/main/App.kt"}}""")
        append("\nDo NOT wrap it in markdown fences or add prose around it. Then stop — you will ")
        append("receive the tool's result and can continue. Use search_code / list_files to find ")
        append("files and get_file / read_file to read them. NEVER ask the user for a file path or ")
        append("to paste code — you can read every file here.\n\n")
        append("Available tools:\n")
        // Argument names come from the keys of the tool's "properties" JSON object, so a read_file
        // tool with a path property becomes "- read_file: desc (arguments: path)". A missing or
        // empty properties object drops the suffix.
        append(tools.joinToString("\n") { t ->
            val props = t.parameters["properties"] as? JsonObject
            val keys = props?.keys?.joinToString(", ")
            "- ${t.name}: ${t.description}" + if (!keys.isNullOrBlank()) " (arguments: $keys)" else ""
        })
    }
    // Only the first system message gets the block and later ones are left as they are. With no
    // system message, a new one is put at the front.
    val sysIdx = messages.indexOfFirst { it is ChatMessage.System }
    return if (sysIdx >= 0) messages.mapIndexed { i, m ->
        if (i == sysIdx && m is ChatMessage.System) ChatMessage.System(m.content + "\n\n" + block) else m
    } else listOf(ChatMessage.System(block)) + messages
}

class LocalMLProvider(
    private val engineClient: EngineClient
) : AIProvider {

    override val name = "Local ML (Core ML)"
    override val identifier = "local-ml"
    override val requiresApiKey = false

    /**
     * Either "ok" or "running" counts as available, and any exception from the health call means
     * unavailable.
     */
    override suspend fun isAvailable(): Boolean = try {
        val health = engineClient.getHealth()
        health.status == "ok" || health.status == "running"
    } catch (_: Exception) { false }

    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // Healthy and Stale are answered from the cached state without a request. Only Unknown
        // probes the engine, with a 10-second limit, and every failure is reported as transient.
        return when (engineClient.healthState.value) {
            EngineHealth.Healthy -> ValidationResult.Success
            EngineHealth.Stale -> ValidationResult.Failure("Local engine unreachable", isTransient = true)
            EngineHealth.Unknown -> {
                try {
                    withTimeout(VALIDATION_TIMEOUT_MS) {
                        val health = engineClient.getHealth()
                        if (health.status == "ok" || health.status == "running") ValidationResult.Success
                        else ValidationResult.Failure("Engine reported status '${health.status}'", isTransient = true)
                    }
                } catch (e: CancellationException) {
                    // withTimeout signals expiry with a CancellationException subtype. Only that
                    // case becomes a failure result; any other cancellation is rethrown so the
                    // caller's cancellation still propagates.
                    if (e is TimeoutCancellationException) {
                        Logger.w("LocalMLProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
                        ValidationResult.Failure("Timed out", isTransient = true)
                    } else throw e
                } catch (e: Exception) {
                    Logger.w("LocalMLProvider", "validateApiKey failed: ${e.message}", e)
                    ValidationResult.Failure(e.message ?: "Local engine not reachable", isTransient = true)
                }
            }
        }
    }

    private companion object {
        const val VALIDATION_TIMEOUT_MS = 10_000L
    }

    override suspend fun listModels(): List<AIModel> {
        return try {
            val resp = engineClient.listModels()
            // Each model is tagged with this provider's identifier. The warmup of the first loaded
            // model is awaited before returning, and its errors are swallowed.
            val models = resp.available.map { m -> AIModel(m.id, m.name, identifier) }
            // Warm up the first loaded model before returning the list.
            resp.loaded.firstOrNull()?.let { warmupModel(it) }
            models
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Asks the engine to warm up the given model. Failures are ignored.
     */
    suspend fun warmupModel(modelId: String) {
        try { engineClient.warmup(modelId) } catch (_: Exception) { /* non-fatal */ }
    }

    /** ~1 token per 3 characters */
    fun estimateTokens(messages: List<ChatMessage>): Int =
        messages.sumOf { m -> messageText(m).length } / 3

    /**
     * Every message variant contributes its content. estimateTokens integer-divides the total
     * character count by 3, so 12,300 characters give 4,100.
     */
    private fun messageText(m: ChatMessage): String = when (m) {
        is ChatMessage.System -> m.content
        is ChatMessage.User -> m.content
        is ChatMessage.Assistant -> m.content
        is ChatMessage.Tool -> m.content
    }

    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> = flow {
        val toolAware = injectLocalToolInstructions(messages, tools)
        // ~4096 tokens at 3 characters per token
        val contextCharLimit = 12_288
        val effectiveMessages = withContext(Dispatchers.Default) {
            // Because of the integer division, the check fires only at 12,291 characters or more:
            // 12,290 gives 4096 × 3 = 12,288, which is not over the limit.
            if (estimateTokens(toolAware) * 3 > contextCharLimit) trimMessages(toolAware) else toolAware
        }
        // trimMessages always builds a new list, so a reference mismatch means trimming happened.
        // The notice is emitted before any generated text.
        if (effectiveMessages !== toolAware) {
            emit(ChatChunk("[Context trimmed for local model — limit is ~4096 tokens]\n\n"))
        }
        val prompt = withContext(Dispatchers.Default) { formatChatMLPrompt(effectiveMessages) }

        // The stop sequence is the ChatML turn-end marker, so generation halts at the end of the
        // assistant turn, with a cap of 1024 tokens.
        val config = GenerationConfig(
            maxTokens = 1024,
            temperature = 0.2,
            topP = 0.9,
            topK = 40,
            repetitionPenalty = 1.1,
            stopSequences = listOf("<|im_end|>")
        )

        var cancelled = false
        try {
            engineClient.predict(model, prompt, config, true).collect { token ->
                if (!currentCoroutineContext().isActive) {
                    // return@collect only skips this token and collection continues. Every later
                    // token is skipped the same way, and the flag suppresses the closing chunk.
                    cancelled = true
                    return@collect
                }
                emit(ChatChunk(token.text, null, false))
            }
        } catch (e: CancellationException) {
            // Cancellation is logged and rethrown so the flow's cancellation is not swallowed.
            cancelled = true
            Logger.i("LocalMLProvider", "chat() cancelled mid-stream for model=$model")
            throw e
        }
        if (cancelled) {
            Logger.i("LocalMLProvider", "chat() stream stopped via cooperative cancellation (model=$model)")
            return@flow
        }

        // Closing chunk with empty text and true as its third argument. It is sent only after a
        // complete, uncancelled stream.
        emit(ChatChunk("", null, true))
    }.flowOn(Dispatchers.Default)

    // Keep system message(s) + last few turns — discard old user/assistant exchanges
    internal fun trimMessages(messages: List<ChatMessage>): List<ChatMessage> {
        // All system messages move to the front, followed by the last six non-system messages. For
        // example, one system message and ten turns become seven messages.
        val system = messages.filterIsInstance<ChatMessage.System>()
        val rest = messages.filterNot { it is ChatMessage.System }
        return system + rest.takeLast(6)
    }

    // Builds a ChatML prompt from the messages
    internal fun formatChatMLPrompt(messages: List<ChatMessage>): String {
        val sb = StringBuilder()
        messages.forEachIndexed { i, msg ->
            when (msg) {
                is ChatMessage.System -> sb.append("<|im_start|>system\n${msg.content}<|im_end|>\n")
                is ChatMessage.User -> sb.append("<|im_start|>user\n${msg.content}<|im_end|>\n")
                is ChatMessage.Assistant -> {
                    sb.append("<|im_start|>assistant\n")
                    // An empty assistant message in last position is left open with no end marker
                    // so the model continues it. An empty one earlier still gets closed.
                    if (msg.content.isNotEmpty() || i < messages.lastIndex) sb.append("${msg.content}<|im_end|>\n")
                }
                is ChatMessage.Tool -> sb.append("<|im_start|>tool\n${msg.content}<|im_end|>\n")
            }
        }
        // Open the assistant turn for generation unless the last message already is it.
        val last = messages.lastOrNull()
        // A trailing user or tool message, or a non-empty assistant message, gets a fresh
        // assistant opener. An open empty assistant turn is not duplicated.
        if (last !is ChatMessage.Assistant || last.content.isNotEmpty()) {
            sb.append("<|im_start|>assistant\n")
        }
        return sb.toString()
    }
}
