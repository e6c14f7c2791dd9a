/*
 * Maps free-form strings such as provider ids, language names, symbol and knowledge kinds, origins
 * and client names to fixed accent colors, with a neutral gray or slate for anything unrecognized.
 * Each function stands alone and keeps no state. Provider and client use case-insensitive
 * substring checks tried top to bottom, so the first match wins. The language and knowledge
 * functions lowercase the input and need an exact match, while symbolKind compares
 * case-sensitively.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Categorical / semantic colors that aren't theme chrome tokens: API provider
 * brands and the language/kind/origin/client accent maps.
 */
object AiPalette {

    /** Brand accent for an API provider id (case-insensitive substring match). */
    fun provider(id: String): Color = when {
        // This branch is checked first, so an id naming two vendors, such as "claude-via-google",
        // gets this orange and not the Gemini blue.
        id.contains("anthropic", ignoreCase = true) || id.contains("claude", ignoreCase = true) -> Color(0xFFE8622A)
        id.contains("openai", ignoreCase = true) -> Color(0xFF10A37F)
        // "google" also matches ids that only mention the company, such as "google-vertex".
        id.contains("gemini", ignoreCase = true) || id.contains("google", ignoreCase = true) -> Color(0xFF4285F4)
        id.contains("deepseek", ignoreCase = true) -> Color(0xFF5C6BC0)
        id.contains("groq", ignoreCase = true) -> Color(0xFFF57C00)
        id.contains("mistral", ignoreCase = true) -> Color(0xFF26A69A)
        // Any id containing "local", such as "my-local-proxy", lands here even without "ollama" in
        // it.
        id.contains("ollama", ignoreCase = true) || id.contains("local", ignoreCase = true) -> Color(0xFF22C55E)
        else -> Color(0xFF94A3B8)
    }

    /** Language accent. */
    fun language(name: String?): Color = when (name?.lowercase()) {
        "kotlin" -> Color(0xFF9C27B0)
        "java" -> Color(0xFFF44336)
        "python" -> Color(0xFF2196F3)
        "go" -> Color(0xFF00BCD4)
        "typescript" -> Color(0xFF3F7FEB)
        "javascript" -> Color(0xFFFFC107)
        "dart" -> Color(0xFF009688)
        "rust" -> Color(0xFF795548)
        "c" -> Color(0xFF00ACC1)
        "cpp" -> Color(0xFF00ACC1)
        "swift" -> Color(0xFFFF9800)
        "ruby" -> Color(0xFFEF5350)
        "html" -> Color(0xFFE44D26)
        "css" -> Color(0xFF264DE4)
        "json" -> Color(0xFF8BC34A)
        "yaml" -> Color(0xFFFF7043)
        "markdown" -> Color(0xFF78909C)
        "sql" -> Color(0xFF3F51B5)
        "shell" -> Color(0xFF607D8B)
        else -> Color(0xFF9E9E9E)
    }

    /** Symbol-outline kind accent. */
    fun symbolKind(kind: String): Color = when (kind) {
        "class", "data_class", "abstract_class", "sealed_class" -> Color(0xFF9C27B0)
        "object" -> Color(0xFF009688)
        "interface", "trait", "protocol" -> Color(0xFF2196F3)
        "struct", "record" -> Color(0xFFFF9800)
        "enum" -> Color(0xFF4CAF50)
        "function", "fun", "def", "func", "method" -> Color(0xFF3F51B5)
        "var", "val", "let", "const" -> Color(0xFF757575)
        else -> Color(0xFF9E9E9E)
    }

    /** Knowledge source kind accent. */
    fun knowledgeKind(kind: String): Color = when (kind.lowercase()) {
        "rationale" -> Color(0xFF9C27B0)
        "pr" -> Color(0xFF14B8A6)
        "annotation" -> Color(0xFFF59E0B)
        "concept" -> Color(0xFF38BDF8)
        else -> Color(0xFF94A3B8)
    }

    /** Knowledge origin accent ("team" vs anything else). */
    fun knowledgeOrigin(origin: String): Color = when (origin.lowercase()) {
        "team" -> Color(0xFF6366F1)
        else -> Color(0xFF22C55E)
    }

    /** Integration-client accent, keyed off the client name (case-insensitive substring match). */
    fun client(name: String): Color = when {
        // Tried before the "code" check below, so "Claude Code" gets this color and not the sky
        // blue.
        name.contains("claude", ignoreCase = true) -> Color(0xFFD97757)
        name.contains("cursor", ignoreCase = true) -> Color(0xFF6366F1)
        // A broad match: any name containing "vs" or "code", such as "Zed Code", stops here before
        // the zed and windsurf checks are reached.
        name.contains("vs", ignoreCase = true) || name.contains("code", ignoreCase = true) -> Color(0xFF0EA5E9)
        name.contains("zed", ignoreCase = true) -> Color(0xFF8B5CF6)
        name.contains("windsurf", ignoreCase = true) -> Color(0xFF14B8A6)
        else -> Color(0xFF94A3B8)
    }
}
