/*
 * Builds ready-to-send ChatML prompts for four modes: fix, explain, generate and autocomplete.
 * Each mode assembles its own system text with buildString, inserting the language and, when one
 * is given, the framework. It then passes that text with the user content to formatChatML. The
 * result ends with an opened assistant turn, so the model's reply continues straight from the
 * prompt. No state is shared between calls.
 */
package com.seldaro.ai.engine

/**
 * System prompts for each generation mode.
 *
 * Each prompt is combined with the user content in ChatML format.
 */
object SystemPrompts {

    /**
     * Builds a prompt for code fixing.
     */
    fun fix(language: String, framework: String? = null, userContent: String): String {
        val systemPrompt = buildString {
            append("You are an expert $language programmer")
            // The framework clause comes before the period appended next, so a null framework
            // yields "You are an expert Kotlin programmer." with no gap.
            if (framework != null) append(" specializing in $framework")
            append(". The user will provide code that has a bug or error. ")
            append("Your task is to:\n")
            append("1. Identify the root cause of the problem.\n")
            append("2. Provide the corrected code.\n")
            // The blank line after step 3 separates the numbered task list from the output
            // instructions.
            append("3. Briefly explain what was wrong and why the fix works.\n\n")
            append("Output only the fixed code in a fenced code block, followed by a short explanation. ")
            append("Do not include unchanged surrounding code.")
        }
        return formatChatML(systemPrompt, userContent)
    }

    /**
     * Builds a prompt for code explanation.
     */
    fun explain(language: String, framework: String? = null, userContent: String): String {
        val systemPrompt = buildString {
            append("You are an expert $language programmer")
            if (framework != null) append(" with deep knowledge of $framework")
            append(". The user will provide a code snippet. ")
            append("Your task is to explain what the code does in clear, concise language. ")
            append("Cover:\n")
            append("- The overall purpose of the code.\n")
            append("- Key logic and control flow.\n")
            append("- Any non-obvious behavior, side effects, or edge cases.\n\n")
            append("Use plain language. Assume the reader has basic programming ")
            append("knowledge but may be unfamiliar with this specific codebase.")
        }
        return formatChatML(systemPrompt, userContent)
    }

    /**
     * Builds a prompt for code generation from natural language.
     */
    fun generate(language: String, framework: String? = null, userContent: String): String {
        val systemPrompt = buildString {
            append("You are an expert $language programmer")
            if (framework != null) append(" specializing in $framework")
            append(". The user will describe functionality they need implemented. ")
            append("Your task is to generate production-quality $language code that:\n")
            append("- Is idiomatic and follows $language conventions.\n")
            append("- Handles edge cases and errors gracefully.\n")
            append("- Includes concise KDoc/documentation comments for public APIs.\n")
            // In this mode the framework appears twice, once in the role line and once as this
            // extra bullet; a null framework drops both.
            if (framework != null) append("- Uses $framework best practices and APIs.\n")
            // The leading newline follows a bullet that already ends in one, which leaves a blank
            // line before the output rule.
            append("\nOutput only the code in a fenced code block. No additional explanation ")
            append("unless the user asks for it.")
        }
        return formatChatML(systemPrompt, userContent)
    }

    /**
     * Builds a prompt for inline code autocomplete.
     */
    fun autocomplete(language: String, framework: String? = null, userContent: String): String {
        val systemPrompt = buildString {
            append("You are an intelligent $language code completion engine")
            if (framework != null) append(" for $framework projects")
            append(". The user will provide code context around their cursor position. ")
            append("Your task is to predict the most likely code that should appear at the cursor. ")
            append("Rules:\n")
            // These rules ask for bare text with no markdown, unlike the fenced code block that
            // fix and generate request.
            append("- Output ONLY the completion text, nothing else.\n")
            append("- Do not repeat code that already exists before the cursor.\n")
            append("- Do not add explanations, comments about the completion, or markdown formatting.\n")
            append("- Match the existing code style (indentation, naming, spacing).\n")
            // The last rule has no trailing newline because formatChatML appends the end marker
            // directly after the system text.
            append("- Prefer concise, correct completions over verbose ones.")
        }
        return formatChatML(systemPrompt, userContent)
    }

    /**
     * Wraps system prompt and user content in ChatML format:
     * ```
     * <|im_start|>system
     * {system prompt}<|im_end|>
     * <|im_start|>user
     * {user content}<|im_end|>
     * <|im_start|>assistant
     * ```
     */
    private fun formatChatML(systemPrompt: String, userContent: String): String {
        // The closing marker goes right after the text, with no newline between them, matching the
        // layout shown above.
        val system = "${systemPrompt}<|im_end|>\n"
        val user = "${userContent}<|im_end|>\n"
        val assistantStart = "<|im_start|>assistant\n"
        // The assistant turn is opened but never closed, so generation continues as the
        // assistant's reply. For example, system "S" and user "U" produce
        // "<|im_start|>system\nS<|im_end|>\n<|im_start|>user\nU<|im_end|>\n<|im_start|>assistant\n".
        return "<|im_start|>system\n$system<|im_start|>user\n$user" + assistantStart
    }
}
