package com.seldaro.ai.util

/**
 * Every rule is optional; number and function-call patterns fall back to shared defaults.
 */
internal data class LangRules(
    val lineComment: Regex? = null,
    val blockComment: Regex? = null,
    val strings: List<Regex> = emptyList(),
    val keywords: Set<String> = emptySet(),
    val types: Set<String> = emptySet(),
    val annotations: Regex? = null,
    val numberRegex: Regex = DEFAULT_NUMBER_REGEX,
    val functionCall: Regex? = DEFAULT_FUNCTION_CALL_REGEX
)
