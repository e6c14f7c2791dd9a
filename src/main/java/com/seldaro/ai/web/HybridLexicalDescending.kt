/*
 * Sorts search results by the lexicalScore of title and snippet against the question, highest
 * first; equal scores compare as zero.
 */
package com.seldaro.ai.web

internal class HybridLexicalDescending(private val question: String) : Comparator<SearchResult> {

    override fun compare(a: SearchResult, b: SearchResult) = compareValues(
        WebResearchService.lexicalScore(question, b.title, b.snippet),
        WebResearchService.lexicalScore(question, a.title, a.snippet),
    )
}
