/*
 * Sorts ContextSnippet elements from highest to lowest relevanceScore by comparing right against
 * left. Because of the casts, any element that is not a ContextSnippet throws ClassCastException.
 */
package com.seldaro.ai.engine

/** Orders context snippets by descending relevance score. */
private class TrimToBudgetComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val leftSnippet = left as ContextSnippet
        val rightSnippet = right as ContextSnippet
        return compareValues(rightSnippet.relevanceScore, leftSnippet.relevanceScore)
    }
}
