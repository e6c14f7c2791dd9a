package com.seldaro.ai.indexer

private const val TAG = "GitAnalyzer"

/**
 * Shell metacharacters, line breaks and NUL that a git argument must not contain.
 */
private val GIT_ARG_FORBIDDEN_CHARS = setOf(';', '|', '&', '$', '(', ')', '`', '>', '<', '!', '\n', '\r', '\u0000')
