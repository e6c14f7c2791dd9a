package com.seldaro.ai.ai

import kotlinx.serialization.json.JsonObject

/**
 * Append the text-protocol tool instructions to a message list's system prompt, or prepend a
 * new system message carrying them when there is none. Returns [messages] unchanged when
 * [tools] is empty.
 */
fun injectLocalToolInstructions(messages: List<ChatMessage>, tools: List<ToolDefinition>): List<ChatMessage> {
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
        append(tools.joinToString("\n") { t ->
            val props = t.parameters["properties"] as? JsonObject
            val keys = props?.keys?.joinToString(", ")
            "- ${t.name}: ${t.description}" + if (!keys.isNullOrBlank()) " (arguments: $keys)" else ""
        })
    }
    // Only the first system message gets the block. Any later ones are left as they are.
    val sysIdx = messages.indexOfFirst { it is ChatMessage.System }
    return if (sysIdx >= 0) messages.mapIndexed { i, m ->
        if (i == sysIdx && m is ChatMessage.System) ChatMessage.System(m.content + "\n\n" + block) else m
    } else listOf(ChatMessage.System(block)) + messages
}
