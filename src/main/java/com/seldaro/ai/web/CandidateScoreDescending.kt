/*
 * Sorts indexed search results by lexicalScore against the question, highest first, by scoring b
 * before a; equal scores compare as zero.
 */
package com.seldaro.ai.web

internal class CandidateScoreDescending(private val question: String) : Comparator<IndexedValue<SearchResult>> {

    override fun compare(a: IndexedValue<SearchResult>, b: IndexedValue<SearchResult>) = compareValues(
        WebResearchService.lexicalScore(question, b.value.title, b.value.snippet),
        WebResearchService.lexicalScore(question, a.value.title, a.value.snippet),
    )
}
