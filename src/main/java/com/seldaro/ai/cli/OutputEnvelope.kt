package com.seldaro.ai.cli

/**
 * The payload keys every backend's `status` output must carry. A key that
 * cannot be determined from a given backend is emitted null rather than
 * omitted.
 */
val STATUS_PAYLOAD_KEYS: List<String> = listOf(
    "backend",
    "toolSurface",
    "version",
    "sdkVersion",
    "endpoint",
    "appRunning",
    "localApi",
    "mcpServer",
    "engine",
    "authenticated",
    "account",
    "provider",
    "indexedProjects",
    "indexedFiles",
    "indexedSymbols",
    "stagedEdits",
)

/**
 * Fails with [IllegalStateException] when [keys] lacks any of
 * [STATUS_PAYLOAD_KEYS], naming the missing keys.
 */
fun requireStatusShape(backend: BackendKind, keys: Set<String>) {
    // Kept in STATUS_PAYLOAD_KEYS order; an empty keys set reports all sixteen.
    val missing = STATUS_PAYLOAD_KEYS.filter { it !in keys }
    // Only presence is checked, so extra keys and null values both pass.
    check(missing.isEmpty()) {
        "$backend status payload is missing ${missing.size} key(s) the other backend " +
            "emits: $missing. A key this backend cannot determine must be present and " +
            "null, not absent (see STATUS_PAYLOAD_KEYS)."
    }
}
