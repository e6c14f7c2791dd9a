package com.seldaro.ai.web

import java.util.Locale

/**
 * Controls how much breadth and effort a research run applies. Each level sets how many
 * sub-queries are planned, how many candidate URLs are fetched, how many top-ranked sources are
 * kept, how many characters are taken per source, and whether a follow-up gap-fill pass runs.
 *
 * Resolution order (see [resolve]):
 *  1. explicit per-call `mode` argument (`quick`/`standard`/`deep`)
 *  2. otherwise the given fallback hint
 *  3. otherwise [STANDARD]
 */
enum class ResearchDepth(val subQueryCap: Int, val candidateCap: Int, val topK: Int, val perSourceChars: Int, val gapFill: Boolean = false) {
    /**
     * QUICK and STANDARD keep gapFill at its false default, so only DEEP runs the follow-up gap
     * pass.
     */
    QUICK(subQueryCap = 2, candidateCap = 6, topK = 3, perSourceChars = 6_000),
    STANDARD(subQueryCap = 4, candidateCap = 8, topK = 5, perSourceChars = 8_000),

    /**
     * Thorough mode: up to 5 initial sub-queries, 10 candidate URLs, and 6 top-ranked sources.
     * [gapFill] is `true`, so a follow-up gap pass runs at this level.
     */
    DEEP(subQueryCap = 5, candidateCap = 10, topK = 6, perSourceChars = 8_000, gapFill = true);

    /**
     * A null, blank or unrecognized mode never throws: resolve(" Deep ") gives DEEP,
     * resolve("fast", QUICK) gives QUICK, resolve(null) gives STANDARD.
     */
    companion object {
        /**
         * @param arg per-call mode string (case/whitespace tolerant)
         * @param hint default depth to fall back to when [arg] isn't a recognized mode
         */
        fun resolve(arg: String?, hint: ResearchDepth? = null): ResearchDepth =
            when (arg?.trim()?.lowercase()) {
                "quick" -> QUICK
                "deep" -> DEEP
                "standard" -> STANDARD
                else -> hint ?: STANDARD
            }
    }
}
