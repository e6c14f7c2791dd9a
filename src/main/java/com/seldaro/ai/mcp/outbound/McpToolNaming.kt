package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.util.sha256Hex

/**
 * Maps raw remote tool names to published names of the form `mcp__<namespace>__<wireName>`
 * and back.
 */
class McpToolNaming(val namespace: String) {
    private val forward = LinkedHashMap<String, String>()
    private val reverse = LinkedHashMap<String, String>()

    init {
        // An unvalidated namespace can be crafted to parse back as a different namespace
        // than the one that was intended. See [McpNamespace].
        require(McpNamespace.isValid(namespace)) {
            "Namespace '$namespace' does not match ${McpNamespace.PATTERN.pattern}. " +
            "An unvalidated namespace can be crafted to parse back as a different one."
        }
    }

    /**
     * Returns the published name for [wireName], creating and remembering it on first use.
     * Names longer than [MAX_NAME_LENGTH] are truncated with a digest suffix.
     */
    fun publish(wireName: String): String = forward.getOrPut(wireName) {
        val candidate = "$PREFIX$namespace$SEPARATOR$wireName"
        if (candidate.length <= MAX_NAME_LENGTH) {
            candidate
        } else {
            // Example: a 70-character candidate keeps its first 55 characters, then "_" and 8 hex
            // digits, 64 in total.
            truncateWithDigest(candidate)
        }.also {
            forward[wireName] = it
            // Filling reverse here lets resolve map the published name back to the wire name.
            reverse[it] = wireName
        }
    }

    fun resolve(publishedName: String): String? = reverse[publishedName]

    /**
     * Returns a copy, so later publish calls do not change a set already handed out.
     */
    fun publishedNames(): Set<String> = reverse.keys.toSet()

    /**
     * A plain substring cut would collide two long names sharing a prefix, so the first
     * [DIGEST_LENGTH] hex characters of the full name's SHA-256 are appended.
     */
    private fun truncateWithDigest(full: String): String {
        val digest = sha256Hex(full).take(DIGEST_LENGTH)
        // truncated name + "_" + digest == MAX_NAME_LENGTH
        return "${full.take(MAX_NAME_LENGTH - DIGEST_LENGTH - 1)}_$digest"
    }

    companion object {
        const val PREFIX = "mcp__"
        const val SEPARATOR = "__"
        const val MAX_NAME_LENGTH = 64
        private const val DIGEST_LENGTH = 8

        /** Published remote tool names start with [PREFIX]. */
        fun isRemote(name: String): Boolean = name.startsWith(PREFIX)

        /** Returns the namespace part of a published name, or null if it has no valid one. */
        fun namespaceOf(publishedName: String): String? {
            if (!isRemote(publishedName)) return null
            val rest = publishedName.removePrefix(PREFIX)
            // Requiring an index above 0 rejects both a missing separator (-1) and an empty
            // namespace (0); "mcp__fs__read" yields "fs".
            val end = rest.indexOf(SEPARATOR).takeIf { it > 0 } ?: return null
            return rest.take(end).takeIf { McpNamespace.isValid(it) }
        }
    }
}
