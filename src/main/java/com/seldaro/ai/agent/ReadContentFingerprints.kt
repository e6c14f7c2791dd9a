package com.seldaro.ai.agent

/**
 * Fingerprints of content the agent read from the machine this conversation (file and index
 * reads). [EgressGuard] and the governance gate ask before an outbound call whose payload
 * carries one of them.
 *
 * A fingerprint is one non-trivial line of read content (at least [minLineLength] characters
 * after trimming, whitespace collapsed); the newest [maxLines] are kept.
 */
class ReadContentFingerprints(
    private val minLineLength: Int = 32,
    private val maxLines: Int = 5_000,
) {
    private val lock = Any()
    private val lines = LinkedHashSet<String>()

    /** Records the lines of [content] the agent just read. */
    fun record(content: String) {
        val fresh = significantLines(content)
        if (fresh.isEmpty()) return
        synchronized(lock) {
            for (line in fresh) {
                lines.remove(line)
                lines.add(line)
            }
            while (lines.size > maxLines) lines.remove(lines.first())
        }
    }

    /** Whether [payload] (plain or JSON-escaped text) contains a recorded line. */
    fun matches(payload: String): Boolean {
        val text = normalize(payload.replace("\\n", "\n").replace("\\t", "\t").replace("\\\"", "\""))
        val snapshot = synchronized(lock) { lines.toList() }
        return snapshot.any { text.contains(it) }
    }

    private fun significantLines(content: String): List<String> =
        content.lineSequence().map(::normalize).filter { it.length >= minLineLength }.toList()

    private fun normalize(text: String): String =
        text.lineSequence().joinToString("\n") { it.trim().replace(WHITESPACE, " ") }

    private companion object {
        val WHITESPACE = Regex("[ \\t]+")
    }
}
