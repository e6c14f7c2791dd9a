/*
 * Sorts search results by a precomputed cosine looked up through normalizeUrl, highest first. A
 * URL missing from the map scores 0.0.
 */
package com.seldaro.ai.web

internal class SemanticCosineDescending(
    private val semanticCosineByUrl: Map<String, Double>,
) : Comparator<SearchResult> {

    override fun compare(a: SearchResult, b: SearchResult): Int {
        val cosineB = semanticCosineByUrl[normalizeUrl(b.url)] ?: 0.0
        val cosineA = semanticCosineByUrl[normalizeUrl(a.url)] ?: 0.0
        return compareValues(cosineB, cosineA)
    }
}
