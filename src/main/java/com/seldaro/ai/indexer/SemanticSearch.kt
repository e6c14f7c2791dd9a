package com.seldaro.ai.indexer

import kotlin.math.sqrt

/**
 * Cosine similarity of two equal-length vectors, in `[-1, 1]`.
 * Returns 0 when either vector has zero norm.
 */
fun cosineSimilarity(a: FloatArray, b: FloatArray): Double {
    // Vectors of different lengths throw IllegalArgumentException rather than being compared over
    // a prefix.
    require(a.size == b.size) { "Vector size mismatch: ${a.size} vs ${b.size}" }
    var dot = 0.0
    var na = 0.0
    var nb = 0.0
    for (i in a.indices) {
        // Sums are kept in Double to limit rounding error over long float vectors.
        val x = a[i].toDouble()
        val y = b[i].toDouble()
        dot += x * y
        na += x * x
        nb += y * y
    }
    // A zero-norm vector would make the division NaN, so 0 is returned instead.
    if (na == 0.0 || nb == 0.0) return 0.0
    return dot / (sqrt(na) * sqrt(nb))
}

/**
 * Reciprocal-rank fusion of ranked id lists: each id scores the sum of
 * `1 / (k + rank)` over the lists it appears in, with 1-based ranks.
 */
fun reciprocalRankFusion(
    rankings: List<List<String>>,
    k: Int = 60,
): Map<String, Double> {
    val scores = mutableMapOf<String, Double>()
    for (ranking in rankings) {
        for ((idx, id) in ranking.withIndex()) {
            val rank = idx + 1
            // With k=60, an id ranked 1st in one list and 3rd in another scores 1/61 + 1/63 ≈
            // 0.0323. An id repeated within one list adds once per occurrence.
            scores[id] = (scores[id] ?: 0.0) + 1.0 / (k + rank)
        }
    }
    return scores
}
