/*
 * Orders score entries by a primary comparator, then by each key's position in the map, lower
 * first. Keys absent from the map get Int.MAX_VALUE, so they sort last among ties.
 */
package com.seldaro.ai.web

internal class PositionEntryTieBreaker(
    private val primaryOrder: Comparator<Map.Entry<String, Double>>,
    private val position: Map<String, Int>,
) : Comparator<Map.Entry<String, Double>> {

    override fun compare(a: Map.Entry<String, Double>, b: Map.Entry<String, Double>): Int {
        val primary = primaryOrder.compare(a, b)
        if (primary != 0) return primary
        val pa = position[a.key] ?: Int.MAX_VALUE
        val pb = position[b.key] ?: Int.MAX_VALUE
        return compareValues(pa, pb)
    }
}
