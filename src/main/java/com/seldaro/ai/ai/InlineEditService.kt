package com.seldaro.ai.ai

import com.seldaro.ai.agent.ProviderRefusal
import com.seldaro.ai.agent.ProviderRefusals
import kotlin.coroutines.cancellation.CancellationException

/**
 * Inline (quick) AI edit: a scoped change to ONE file that returns the COMPLETE replacement
 * content, as opposed to a streaming multi-file agent chat.
 *
 * Pure logic, no I/O of its own: the caller reads the current file, hands it in, and persists
 * the result itself.
 */
class InlineEditService {

    /**
     * Ask [provider]/[model] for the full new content of [filePath] per [instruction], given its
     * [content]. Returns the cleaned replacement text on success, or a descriptive
     * [Result.failure] (blank model/instruction, a classified refusal, or an empty response).
     */
    suspend fun edit(
        provider: AIProvider,
        model: String,
        filePath: String,
        content: String,
        instruction: String,
    ): Result<String> {
        if (model.isBlank()) return Result.failure(IllegalStateException("Pick a model first (top bar)."))
        if (instruction.isBlank()) return Result.failure(IllegalStateException("Describe the change first."))

        val messages = buildEditMessages(filePath, content, instruction)
        val raw = StringBuilder()
        var refusal: ProviderRefusal? = null
        return try {
            // Passing no tools keeps the reply plain text, so the whole stream is the new file
            // body.
            provider.chat(model, messages, emptyList()).collect { chunk ->
                raw.append(chunk.content)
                // Stop classifying once we've latched the first refusal.
                if (refusal == null) {
                    // Classification sees all text received so far, so a refusal split across
                    // chunks is still caught. Once set, it is never overwritten.
                    refusal = ProviderRefusals.classify(chunk.finishReason, raw.toString())
                }
            }
            // The refusal is checked only after the stream ends. Throwing here lands in the catch
            // below and comes back as a failure.
            refusal?.let { throw IllegalStateException("${it.label}. ${it.providerText}") }
            val updated = stripCodeFences(raw.toString())
            // A reply that is only a fence, such as "```\n```", strips to blank and fails here.
            if (updated.isBlank()) throw IllegalStateException("The model returned an empty result.")
            Result.success(updated)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Errors thrown by the provider's flow also come back as a failure instead of
            // propagating.
            Result.failure(t)
        }
    }

    companion object {
        /** The system + user turns for a whole-file rewrite. */
        fun buildEditMessages(
            filePath: String,
            content: String,
            instruction: String,
        ): List<ChatMessage> {
            val instructions = buildString {
                append("You are a precise code-editing engine. Apply the user's instruction to the ")
                append("file and return the COMPLETE new contents of the file. ")
                append("Output ONLY the raw file content — no Markdown code fences, no explanations, ")
                append("no preamble, no trailing commentary. Preserve the file's existing indentation ")
                append("and style. If the instruction cannot be applied, return the file unchanged.")
            }
            val user = buildString {
                append("File: ").append(filePath).append('\n')
                append("Instruction: ").append(instruction).append('\n')
                // The file body goes last, after a blank line, so it is not mixed with the header
                // lines.
                append("\nCurrent contents:\n").append(content)
            }
            return listOf(
                ChatMessage.System(instructions),
                ChatMessage.User(user),
            )
        }

        /**
         * Strip a single wrapping Markdown fence if the model added one anyway: a leading
         * "```lang\n" line and a trailing "```". Leaves unfenced output untouched (only trims).
         */
        fun stripCodeFences(raw: String): String {
            // Example: "```kotlin\nval a = 1\n```\n" gives "val a = 1".
            var s = raw.trim()
            if (s.startsWith("```")) {
                val firstNewline = s.indexOf('\n')
                // A fence with no newline, such as "```x```", is returned as-is.
                if (firstNewline != -1) {
                    s = s.substring(firstNewline + 1)
                    // The last fence is cut, so earlier inner fences stay in place. Without a
                    // closing fence, only the opening line is dropped.
                    val closing = s.lastIndexOf("```")
                    if (closing >= 0) s = s.substring(0, closing).trimEnd('\n')
                }
            }
            return s
        }
    }
}
