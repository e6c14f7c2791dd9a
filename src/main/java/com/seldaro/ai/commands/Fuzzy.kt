package com.seldaro.ai.commands

private val WORD_SEPARATORS = setOf(' ', '_', '-', '/', '.')
private val WORD_SEPARATORS_ARRAY = charArrayOf(' ', '_', '-', '/', '.')

/**
 * Simple subsequence fuzzy scorer (case-insensitive). Returns `null` when [query] is not
 * an ordered subsequence of [candidate]; otherwise a non-negative score where higher is
 * a better match. Rewards contiguous runs, word-boundary starts and lightly penalises gaps.
 *
 * The whole query appearing at the start of a word in the candidate earns an extra bonus.
 */
fun fuzzyScore(query: String, candidate: String): Int? {
    if (query.isEmpty()) return 0
    val q = query.lowercase()
    val c = candidate.lowercase()
    if (q.length > c.length) return null

    var qi = 0
    // Starting at -2 keeps a first match at index 0 from counting as consecutive.
    var lastMatchIndex = -2
    var score = 0
    var gapPenalty = 0

    for (ci in c.indices) {
        if (qi == q.length) break
        if (c[ci] == q[qi]) {
            // Consecutive characters score heavily.
            score += if (ci == lastMatchIndex + 1) 4 else 1
            // Word-boundary starts score extra.
            if (ci == 0 || c[ci - 1] in WORD_SEPARATORS) score += 2
            // Only gaps between matched characters are penalised, not skipped leading characters.
            if (lastMatchIndex >= 0 && ci > lastMatchIndex + 1) gapPenalty += 1
            lastMatchIndex = ci
            qi++
        }
    }

    if (qi < q.length) return null

    // Word-start bonus: the query appears in full at the start of the candidate or right after a separator.
    var start = 0
    while (start < c.length) {
        if (c.startsWith(q, start)) {
            score += 10
            break
        }
        // Jumps to the next separator, and start++ resumes just after it; when no separator is
        // left, the search ends.
        start = c.indexOfAny(WORD_SEPARATORS_ARRAY, start)
        if (start < 0) break
        start++
    }

    // For example, "ab" against "ab" scores 3 for a, 4 for b, then the 10 bonus, for 17 in total.
    return (score - gapPenalty).coerceAtLeast(0)
}
