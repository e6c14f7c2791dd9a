/*
 * Orders indexed search results by a supplied comparator, and on ties by ascending original index,
 * so equal results keep their input order.
 */
package com.seldaro.ai.web

internal class CandidateIndexTieBreaker(private val primaryOrder: Comparator<IndexedValue<SearchResult>>) :
    Comparator<IndexedValue<SearchResult>> {

    override fun compare(a: IndexedValue<SearchResult>, b: IndexedValue<SearchResult>): Int {
        val primary = primaryOrder.compare(a, b)
        return if (primary != 0) primary else compareValues(a.index, b.index)
    }
}
