package com.seldaro.ai.ai

import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.engine.registry.ModelStatus
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.remote.RemoteModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private const val TAG = "SeldaroLocalLlmProvider"

private const val PROVIDER_ID = "seldaro-local"

/** Context size used when a model does not report a usable one. */
private const val FALLBACK_CONTEXT_TOKENS = 4096

/** Model context length clamped to Int, or the fallback when unknown or non-positive. */
internal fun contextTokens(ctxLen: Long?): Int =
    ctxLen?.takeIf { it > 0 }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: FALLBACK_CONTEXT_TOKENS

/**
 * A registry model can serve chat when it has a real id (not an `@` alias),
 * is available (or reports no status) and is a full model or GGUF adapter
 * (or reports no kind).
 */
internal fun RemoteModel.isChatServable(): Boolean =
    id.isNotBlank() &&
        !id.startsWith("@") &&
        (status == null || status == ModelStatus.AVAILABLE.wire) &&
        (kind == null || kind == ModelKind.MODEL.wire || kind == ModelKind.ADAPTER_GGUF.wire)

/**
 * Builds "what [code]: message. hint". The hint falls back to the failure
 * code's remedy and is skipped when it repeats the message.
 */
fun classifiedText(what: String, code: String, message: String?, hint: String?): String {
    val builder = StringBuilder()
    builder.append(what).append(" [").append(code).append("]")
    val text = message?.trim() ?: ""
    if (text.isNotEmpty()) {
        builder.append(": ").append(text)
        // Sentence punctuation already present is kept, so "Disk full!" does not become "Disk
        // full!.".
        if (text.last() !in ".!?") {
            builder.append('.')
        }
    } else {
        builder.append('.')
    }
    // An explicit hint wins over the registry remedy. A non-null hint that trims to empty
    // suppresses the fallback as well.
    val remedy = (hint ?: FailureCodes.ALL[code]?.remedy)?.trim()
    // Compared against the trimmed message before its added period, so a hint identical to the
    // message is not printed twice.
    if (!remedy.isNullOrEmpty() && remedy != text) {
        builder.append(' ').append(remedy)
    }
    return builder.toString()
}

/**
 * Converts chat messages into remote prompt turns: all non-blank system
 * messages merge into one leading system turn, tool results become user
 * turns, and consecutive turns of the same role are merged.
 */
fun remotePromptMessages(messages: List<ChatMessage>): List<PromptMessage> {
    // System messages are collected from any position, so one appearing mid-conversation is moved
    // into the leading system turn.
    val system = messages
        .filterIsInstance<ChatMessage.System>()
        .map { it.content }
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
    val turns = mutableListOf<PromptMessage>()
    for (message in messages) {
        val turn = when (message) {
            is ChatMessage.System -> null
            is ChatMessage.User -> PromptMessage("user", message.content)
            is ChatMessage.Assistant -> PromptMessage("assistant", assistantText(message))
            is ChatMessage.Tool -> PromptMessage("user", "<tool_response>\n${message.content}\n</tool_response>")
        } ?: continue
        val previous = turns.lastOrNull()
        // Same-role neighbours merge, so a User followed by a Tool result becomes one user turn
        // joined by a blank line.
        if (previous != null && previous.role == turn.role) {
            turns[turns.lastIndex] = previous.copy(content = joinTurns(previous.content, turn.content))
            continue
        }
        turns.add(turn)
    }
    // When every system message is blank, no system turn is emitted at all.
    if (system.isEmpty()) return turns
    return listOf(PromptMessage("system", system)) + turns
}

/** Assistant content with any tool calls appended as `<tool_call>` JSON blocks. */
private fun assistantText(message: ChatMessage.Assistant): String {
    val toolCalls = message.toolCalls ?: emptyList()
    if (toolCalls.isEmpty()) return message.content
    val calls = toolCalls.joinToString("\n") { call ->
        val payload = buildJsonObject {
            put("name", call.function.name)
            put("arguments", call.function.arguments)
        }
        "<tool_call>\n$payload\n</tool_call>"
    }
    // Blank assistant text is dropped, so the turn holds only the tool-call blocks.
    if (message.content.isBlank()) return calls
    return joinTurns(message.content, calls)
}

/**
 * Checks emptiness, not blankness, so whitespace-only content still gets the blank-line separator.
 */
private fun joinTurns(first: String, second: String): String {
    if (first.isEmpty()) return second
    if (second.isEmpty()) return first
    return first + "\n\n" + second
}

/**
 * Renders messages as a ChatML prompt ending with an open assistant turn.
 * Every family currently uses the same template.
 */
fun renderChatPrompt(family: String, messages: List<ChatMessage>): String {
    val builder = StringBuilder()
    for (message in messages) {
        when (message) {
            is ChatMessage.System ->
                builder.append("<|im_start|>system\n").append(message.content).append("<|im_end|>\n")
            is ChatMessage.User ->
                builder.append("<|im_start|>user\n").append(message.content).append("<|im_end|>\n")
            is ChatMessage.Assistant ->
                builder.append("<|im_start|>assistant\n").append(message.content).append("<|im_end|>\n")
            is ChatMessage.Tool ->
                builder.append("<|im_start|>system\n[tool ${message.toolName ?: ""}]\n")
                    .append(message.content)
                    .append("<|im_end|>\n")
        }
    }
    // Ends with an unclosed assistant turn so the model's completion continues as the assistant.
    return builder.append("<|im_start|>assistant\n").toString()
}

/** Extra stop strings for families that use ChatML delimiters. */
fun stopSequencesFor(family: String): List<String> {
    // Only these two families get the ChatML delimiters as stop strings. Every other family gets
    // an empty list.
    if (family != "qwen2.5-coder" && family != "smollm2") return emptyList()
    return listOf("<|im_end|>", "<|im_start|>")
}

/**
 * Appends the tool definitions block to the first system message, or adds
 * a default system message carrying it when there is none.
 */
fun injectToolsIntoSystemMessage(messages: List<ChatMessage>, tools: List<ToolDefinition>): List<ChatMessage> {
    val toolBlock = "\n\n# Tools\n\nYou may call one or more functions to assist with the user query.\n\n" +
        "Function signatures, in <tools></tools> XML tags:\n<tools>\n" +
        tools.joinToString("\n") { tool ->
            buildJsonObject {
                put("type", "function")
                putJsonObject("function") {
                    put("name", tool.name)
                    put("description", tool.description)
                    put("parameters", tool.parameters)
                }
            }.toString()
        } +
        "\n</tools>\n\nFor each function call, return a JSON object inside <tool_call></tool_call> tags:\n" +
        "<tool_call>\n{\"name\": \"function_name\", \"arguments\": {...}}\n</tool_call>"
    // Only the first system message receives the tool block. Identity comparison keeps later
    // messages with equal content unchanged.
    val system = messages.firstOrNull { it is ChatMessage.System }
    if (system != null) {
        return messages.map {
            if (it === system) ChatMessage.System((system as ChatMessage.System).content + toolBlock) else it
        }
    }
    // The default system message goes first so the tool instructions precede the conversation.
    return listOf<ChatMessage>(ChatMessage.System("You are a helpful AI assistant." + toolBlock)) + messages
}

/**
 * Extracts `<tool_call>` JSON blocks from model output. Blocks that are not
 * JSON objects or have no string name are skipped; missing or non-object
 * arguments become an empty object.
 */
fun parseToolCalls(text: String): List<ToolCallData> {
    val calls = mutableListOf<ToolCallData>()
    // The lazy quantifier keeps each block separate, and [\s\S] lets a block span newlines.
    for (match in Regex("<tool_call>([\\s\\S]*?)</tool_call>", RegexOption.IGNORE_CASE).findAll(text)) {
        // "```json" must be stripped before "```", or a stray "json" would remain and fail the
        // brace check.
        val body = match.groupValues[1].trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        // Cheap rejection before attempting a JSON parse.
        if (!body.startsWith("{")) continue
        // Malformed JSON or a non-object value skips the block instead of failing the whole parse.
        val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: continue
        // A missing name or JSON null name skips the block.
        val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: continue
        val arguments = obj["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        // Parsed calls carry no id.
        calls.add(ToolCallData(null, FunctionCallData(name, arguments)))
    }
    return calls
}
