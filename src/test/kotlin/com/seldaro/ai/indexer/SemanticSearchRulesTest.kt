/*
 * Checks the two scoring helpers used by semantic search: rank fusion across result lists, and
 * cosine similarity.
 */
package com.seldaro.ai.indexer

import org.junit.Assert.assertEquals
import org.junit.Test

class SemanticSearchRulesTest {

    @Test
    fun fusionRanksIdsFoundByBothListsFirstAndCosineIgnoresLength() {
        // c is third in the first list and first in the second, so it sums two terms, 1/63 + 1/61,
        // and beats every id found only once.
        val scores = reciprocalRankFusion(listOf(listOf("a", "b", "c"), listOf("c", "d")))
        assertEquals("c", scores.maxByOrNull { it.value }!!.key)
        // a is only in the first list, at rank 1, which gives 1/(60+1).
        assertEquals(1.0 / 61 + 0.0, scores.getValue("a"), 1e-12)
        // (2,4) is (1,2) scaled by two, so the angle is zero and the similarity is exactly 1.
        assertEquals(1.0, cosineSimilarity(floatArrayOf(1f, 2f), floatArrayOf(2f, 4f)), 1e-9)
        // A zero vector gives 0 instead of dividing by a zero length.
        assertEquals(0.0, cosineSimilarity(floatArrayOf(0f, 0f), floatArrayOf(1f, 0f)), 0.0)
    }
}
