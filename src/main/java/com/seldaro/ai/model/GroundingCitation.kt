package com.seldaro.ai.model

/**
 * The files an answer was grounded on, found by scanning the assembled context pack with
 * [fromPack], together with the scope label when one was present.
 */
data class GroundingCitation(
    /** paths the assembled context contained, capped at MAX_FILES */
    val files: List<String> = emptyList(),
    /** the scope label taken from the pack, or null when there was none */
    val scope: String? = null,
) {
    val isEmpty: Boolean get() = files.isEmpty()

    fun label(): String = when {
        files.isEmpty() -> "Grounding found nothing in the index"
        files.size == 1 -> "Grounded on 1 file"
        else -> "Grounded on ${files.size} files"
    }

    companion object {
        private const val MAX_FILES = 12

        private val SCOPE_LINE = Regex("^_Scope: (.+?)\\.?_$")
        private val RELEVANT_CODE_LINE = Regex("^- `([^`]+)`")
        private val DEFINED_LINE = Regex("^defined — (.+?):\\d+(?:-\\d+)?\\s*$")
        private val CALLER_LINE = Regex("^- (\\S+?):\\d+\\s*$")

        /**
         * Scan an assembled context pack for the files it contained. Paths are only taken
         * inside the `## Relevant code` / `## Symbol …` sections, from relevant-code bullets
         * (with a trailing `:line` removed), "defined —" lines and caller lines.
         *
         *  1. Code fences toggle [inFence] and their contents are skipped, so a bullet inside a
         *     snippet is never read as a caller line.
         *  2. The fence toggle is checked before anything else, so `- ```` is not a caller line.
         *  3. A caller line is `path:line` with nothing after it, so a bullet followed by other
         *     text does not add a path.
         *
         * The scope is taken from the first `_Scope: …_` line outside a fence.
         */
        fun fromPack(pack: String): GroundingCitation {
            // Keeps first-seen order and drops repeats, so a path listed as both definition and
            // caller counts once.
            val files = LinkedHashSet<String>()
            var scope: String? = null
            var inRelevantSection = false
            var inFence = false
            for (raw in pack.lineSequence()) {
                // Trimming means an indented fence still toggles.
                val line = raw.trim()
                if (line.startsWith("```")) { inFence = !inFence; continue }
                if (inFence) continue
                // Every `## ` heading resets the flag, so paths under any other heading are not
                // collected.
                if (line.startsWith("## ")) {
                    inRelevantSection = line.startsWith("## Relevant code") ||
                        line.startsWith("## Symbol")
                    continue
                }
                // Scope is matched under any heading, and only the first match is kept.
                if (scope == null) SCOPE_LINE.find(line)?.let { scope = it.groupValues[1] }
                // After 12 paths, later paths are ignored, but scanning continues so a later scope
                // line is still found.
                if (!inRelevantSection || files.size >= MAX_FILES) continue
                // The first matching pattern supplies the path; only relevant-code bullets lose
                // `:line`, e.g. `src/A.kt:42` becomes `src/A.kt`.
                val path = RELEVANT_CODE_LINE.find(line)?.groupValues?.get(1)
                    ?.let { stripLineSuffix(it) }
                    ?: DEFINED_LINE.find(line)?.groupValues?.get(1)
                    ?: CALLER_LINE.find(line)?.groupValues?.get(1)
                if (!path.isNullOrBlank()) files += path
            }
            return GroundingCitation(files.toList(), scope)
        }

        /** Removes a trailing `:<digits>` from [location]; anything else is returned unchanged. */
        private fun stripLineSuffix(location: String): String {
            val colon = location.lastIndexOf(':')
            // No colon, or one at index 0 such as ":12", leaves the location unchanged.
            if (colon <= 0) return location
            val suffix = location.substring(colon + 1)
            if (suffix.isNotEmpty()) {
                for (c in suffix) {
                    if (!Character.isDigit(c)) return location
                }
                return location.substring(0, colon)
            }
            return location
        }
    }
}
