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

/** Decimal, hex and binary literals with optional fraction, exponent and type suffix. */
internal val DEFAULT_NUMBER_REGEX = Regex("\\b(?:0[xX][0-9a-fA-F_]+|0[bB][01_]+|\\d[\\d_]*(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)[fFdDlLuU]*\\b")

/** An identifier directly followed by `(`; group 1 is the name. */
internal val DEFAULT_FUNCTION_CALL_REGEX = Regex("\\b([a-zA-Z_]\\w*)\\s*(?=\\()")
