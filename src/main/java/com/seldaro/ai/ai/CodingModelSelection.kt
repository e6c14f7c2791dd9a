package com.seldaro.ai.ai

private val CODING_MODEL_HINTS = listOf(
    "coder",
    "code-",
    "codestral",
    "codegemma",
    "codellama",
    "starcoder",
    "deepseek-coder",
    "qwen2.5-coder",
    "qwen3-coder",
)

/** Pick a model suited to coding tasks, or fall back to the first listed model. */
fun pickCodingModelId(models: List<AIModel>): String {
    // An empty list yields an empty id instead of throwing.
    if (models.isEmpty()) return ""
    val match =
        models.firstOrNull { model ->
            val haystack = "${model.id} ${model.displayName ?: model.name}".lowercase()
            // Matches hint substrings, so the first matching model in list order wins.
            CODING_MODEL_HINTS.any { hint -> haystack.contains(hint) }
        }
    return (match ?: models.first()).id
}
