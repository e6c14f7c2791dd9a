package com.seldaro.ai.agent

import com.seldaro.ai.util.DiffOp
import com.seldaro.ai.util.diffLines

/**
 * Computes change hunks from a full before/after text and applies a single one of them,
 * producing the resulting text. A hunk is a maximal run of non-equal diff ops; applying
 * it drops its deleted lines and adds its inserted lines.
 */
fun computeHunks(original: String, updated: String): List<DiffHunk> =
    hunksFromOps(diffLines(original, updated))

/**
 * A hunk's first field is its ordinal among hunks, not an op index. For example, ops [Equal,
 * Delete, Insert, Equal, Insert] give hunk 0 with ops [1, 2] and hunk 1 with op [4].
 */
internal fun hunksFromOps(ops: List<DiffOp>): List<DiffHunk> {
    val hunks = mutableListOf<DiffHunk>()
    var i = 0
    var ordinal = 0
    while (i < ops.size) {
        if (ops[i] is DiffOp.Equal) { i++; continue }
        val start = ordinal
        val idx = mutableListOf<Int>()
        val removed = mutableListOf<String>()
        val added = mutableListOf<String>()
        while (i < ops.size && ops[i] !is DiffOp.Equal) {
            when (val op = ops[i]) {
                is DiffOp.Delete -> removed.add(op.text)
                is DiffOp.Insert -> added.add(op.text)
                is DiffOp.Equal -> Unit
            }
            // Indices point into the same ops list, which applyHunk relies on to pick accepted
            // ops.
            idx.add(i)
            i++
        }
        hunks.add(DiffHunk(start, idx, removed, added))
        ordinal++
    }
    return hunks
}

/** Apply only hunk [hunkIndex]; all other changes stay unapplied. Null if out of range. */
fun applyHunk(original: String, updated: String, hunkIndex: Int): String? {
    // The diff is recomputed from the same inputs so op indices match those stored in the hunks.
    val ops = diffLines(original, updated)
    val hunks = hunksFromOps(ops)
    if (hunkIndex !in hunks.indices) return null
    val acceptOps = hunks[hunkIndex].opIndices.toSet()
    val out = ArrayList<String>(ops.size)
    // Ops outside the chosen hunk revert: their inserts are dropped and their deleted lines kept.
    ops.forEachIndexed { i, op ->
        when (op) {
            is DiffOp.Equal -> out.add(op.text)
            is DiffOp.Insert -> if (i in acceptOps) out.add(op.text)   // apply accepted insert
            is DiffOp.Delete -> if (i !in acceptOps) out.add(op.text)  // keep un-deleted line
        }
    }
    return out.joinToString("\n")
}
