/*
 * Orders search results by a primary comparator, then by the position of each normalizeUrl key in
 * the map. URLs absent from the map get Int.MAX_VALUE, so they sort last among ties.
 */
package com.seldaro.ai.web

internal class PositionTieBreaker(
    private val primaryOrder: Comparator<SearchResult>,
    private val position: Map<String, Int>,
) : Comparator<SearchResult> {

    override fun compare(a: SearchResult, b: SearchResult): Int {
        val primary = primaryOrder.compare(a, b)
        if (primary != 0) return primary
        val pa = position[normalizeUrl(a.url)] ?: Int.MAX_VALUE
        val pb = position[normalizeUrl(b.url)] ?: Int.MAX_VALUE
        return compareValues(pa, pb)
    }
}
