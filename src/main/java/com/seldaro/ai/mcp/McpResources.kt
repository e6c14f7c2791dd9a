package com.seldaro.ai.mcp

private const val ARCH_MAX_DEPS_PER_FILE = 20
private const val ARCH_MAX_FILES_PER_DIR = 200
private const val CACHE_MAX_ENTRIES = 256
/**
 * Dependency entries stay cached for 60 s, twice the default 30 s. Outlines stay for 120 s, four
 * times as long.
 */
private const val CACHE_TTL_DEPS_MS = 60_000L
private const val CACHE_TTL_MS = 30_000L
private const val CACHE_TTL_OUTLINE_MS = 120_000L

/** Prefixes every line with its 1-based number, e.g. `L1: ...`. */
fun String.withLineNumbers(): String =
    lines().mapIndexed { i, line -> "L${i + 1}: $line" }.joinToString("\n")

/** Wraps the string in double quotes, escaping backslashes, quotes, newlines, carriage returns and tabs. */
fun String.jsonQuote(): String =
    "\"" + replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t") + "\""
