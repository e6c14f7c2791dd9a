package com.seldaro.core.navigation

import java.util.concurrent.atomic.AtomicReference

/**
 * Central registry of [DeepLinkPattern]s.
 */
object DeepLinkRegistry {

    private val patterns = AtomicReference<List<DeepLinkPattern>>(emptyList())

    /** Register a pattern. Safe to call multiple times across modules. */
    fun register(pattern: DeepLinkPattern) {
        patterns.getAndUpdate { current ->
            // Deduplicate on template — a pattern with the same template is
            // replaced and the new one appended.
            current.filter { it.template != pattern.template } + pattern
        }
    }

    /** Reset — test-only convenience. */
    fun reset() {
        patterns.set(emptyList())
    }

    /** Snapshot of all registered patterns. */
    fun all(): List<DeepLinkPattern> = patterns.get()

    /**
     * Parse a full URI (path + optional query string) into a [TypeSafeRoute].
     * Walks the registry, first-match wins. Returns null if no pattern
     * matches the path or the first matching pattern's
     * [DeepLinkPattern.parse] returned null or threw.
     */
    fun parse(uri: String): TypeSafeRoute? {
        val (path, query) = splitPathAndQuery(uri)
        for (pattern in patterns.get()) {
            val pathParams = pattern.matchPath(path) ?: continue
            val full = pathParams + query
            return runCatching { pattern.parse(full) }.getOrNull()
        }
        return null
    }

    /**
     * Inverse of [parse]: given a [TypeSafeRoute], produce its registered
     * deep-link URL, or null if no pattern knows how to serialize this
     * shape.
     */
    fun serialize(route: TypeSafeRoute): String? {
        for (pattern in patterns.get()) {
            val out = runCatching { pattern.serialize(route) }.getOrNull()
            if (out != null) return out
        }
        return null
    }

    private fun splitPathAndQuery(input: String): Pair<String, Map<String, String>> {
        val qIndex = input.indexOf('?')
        if (qIndex < 0) return input to emptyMap()
        val path = input.substring(0, qIndex)
        val queryString = input.substring(qIndex + 1)
        val query = queryString.split('&')
            .filter { it.isNotEmpty() }
            .mapNotNull { kv ->
                val eq = kv.indexOf('=')
                if (eq < 0) null
                else DeepLinkPattern.decodeUriComponent(kv.substring(0, eq)) to
                    DeepLinkPattern.decodeUriComponent(kv.substring(eq + 1))
            }
            .toMap()
        return path to query
    }
}
