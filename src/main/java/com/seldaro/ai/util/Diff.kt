package com.seldaro.ai.util

import kotlin.math.abs

/**
 * Diff engine — Myers' O(ND) algorithm operating on lines of text.
 *
 * The Myers algorithm computes the shortest edit script (SES) between two
 * sequences in O(ND) time, where N = len(a) + len(b) and D = edit distance.
 */

private const val LARGE_DIFF_THRESHOLD = 10_000

// ── Public API ────────────────────────────────────────────────────────────────

/**
 * Compute a line-level diff between two strings.
 *
 * @param oldText The original text (may be empty).
 * @param newText The text to diff against (may be empty).
 * @return A list of [DiffOp] describing the transformation.
 */
fun diffLines(oldText: String, newText: String): List<DiffOp> =
    diffLines(oldText.split("\n"), newText.split("\n"))

/**
 * Compute a line-level diff between two line arrays.
 *
 * Falls back to a coarse prefix/suffix diff for very large inputs to avoid
 * memory pressure from the O(N²) worst-case Myers trace storage.
 *
 * @param old Original lines.
 * @param new Target lines.
 * @return Sequence-edit operations between [old] and [new].
 */
fun diffLines(old: List<String>, new: List<String>): List<DiffOp> = when {
    old.isEmpty() && new.isEmpty() -> emptyList()
    old.isEmpty() -> new.map(DiffOp::Insert)
    new.isEmpty() -> old.map(DiffOp::Delete)
    old == new -> old.map(DiffOp::Equal)
    old.size > LARGE_DIFF_THRESHOLD || new.size > LARGE_DIFF_THRESHOLD ->
        coarseDiff(old, new)          // avoid O(N²) space blow-up on huge files
    else -> myersDiff(old, new)       // precise minimal-edit diff
}

// ── Internal: Myers' algorithm ────────────────────────────────────────────────

private fun myersDiff(a: List<String>, b: List<String>): List<DiffOp> {
    val n      = a.size
    val m      = b.size
    // No script needs more than n + m edits. V is indexed by k + maxD, so diagonals -maxD..maxD
    // map to 0..2*maxD; for n=3, m=2 that is 11 slots.
    val maxD   = n + m
    val vSize  = 2 * maxD + 1
    val trace  = ArrayList<IntArray>(maxD + 1)
    val v      = IntArray(vSize)

    var finalD = -1
    outer@ for (d in 0..maxD) {
        for (k in -d..d step 2) {
            // Step down from k+1 (an insert) on the lower edge or when k+1 reached further;
            // otherwise step right from k-1 (a delete).
            var x = if (k == -d || (k != d && v[k - 1 + maxD] < v[k + 1 + maxD]))
                v[k + 1 + maxD] else v[k - 1 + maxD] + 1
            var y = x - k
            while (x < n && y < m && a[x] == b[y]) { x++; y++ }
            v[k + maxD] = x
            // The snapshot comes before the break, so trace[d] always holds round d's diagonals of V.
            if (x >= n && y >= m) { trace.add(IntArray(d + 1) { j -> v[2 * j - d + maxD] }); finalD = d; break@outer }
        }
        // Only the d+1 diagonals written in round d are kept (entry j is k = 2j - d), so memory grows with about D²/2 ints.
        trace.add(IntArray(d + 1) { j -> v[2 * j - d + maxD] })
    }

    return if (finalD < 0) coarseDiff(a, b) else backtrack(a, b, trace, finalD, maxD)
}

private fun backtrack(
    a: List<String>, b: List<String>, trace: List<IntArray>, foundD: Int, offset: Int
): List<DiffOp> {
    val ops = ArrayDeque<DiffOp>()
    var x = a.size; var y = b.size

    for (d in foundD downTo 1) {
        // Round d chose its move from V after round d-1, and this rule must match the one used in
        // the forward pass.
        val v    = trace[d - 1]
        val k    = x - y
        val prevK = when {
            k == -d || (k != d && v[(k + d - 2) / 2] < v[(k + d) / 2]) -> k + 1
            else -> k - 1
        }
        val prevX = v[(prevK + d - 1) / 2]
        val prevY = prevX - prevK

        // Undo the run of equal lines first, then the single edit that led into it.
        while (x > prevX && y > prevY) { ops.addFirst(DiffOp.Equal(a[x - 1])); x--; y-- }
        if (x > prevX) { ops.addFirst(DiffOp.Delete(a[prevX])); x-- }
        else if (y > prevY) { ops.addFirst(DiffOp.Insert(b[prevY])); y-- }
    }
    // Whatever is left is the run of equal lines matched at d = 0.
    while (x > 0 && y > 0) { ops.addFirst(DiffOp.Equal(a[x - 1])); x--; y-- }
    while (x > 0) { ops.addFirst(DiffOp.Delete(a[x - 1])); x-- }
    while (y > 0) { ops.addFirst(DiffOp.Insert(b[y - 1])); y-- }
    return ops.toList()
}

/**
 * Coarse fallback diff: mark identical runs, emit delete+insert for changed regions.
 * Safe but not minimal.
 */
private fun coarseDiff(a: List<String>, b: List<String>): List<DiffOp> {
    val prefixLen = (0 until minOf(a.size, b.size)).takeWhile { i -> a[i] == b[i] }.size
    // The suffix is capped so it never overlaps the prefix; for a=[p,q,p] and b=[p], the prefix is
    // 1 and the suffix is 0.
    val suffixLen = minOf(a.size - prefixLen, b.size - prefixLen)
        .let { max -> var s = 0; while (s < max && a[a.size-1-s] == b[b.size-1-s]) s++; s }
    return buildList(prefixLen + suffixLen + abs(a.size - b.size) + minOf(maxOf(a.size,b.size),8)) {
        for (i in 0 until prefixLen) add(DiffOp.Equal(a[i]))
        for (i in prefixLen until a.size - suffixLen) add(DiffOp.Delete(a[i]))
        for (j in prefixLen until b.size - suffixLen) add(DiffOp.Insert(b[j]))
        for (i in a.size - suffixLen until a.size) add(DiffOp.Equal(a[i]))
    }
}
