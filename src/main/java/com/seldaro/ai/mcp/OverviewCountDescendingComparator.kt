/*
 * Orders map entries by Int value, largest count first; keys are ignored.
 */
package com.seldaro.ai.mcp

@PublishedApi internal class OverviewCountDescendingComparator : Comparator<Map.Entry<*, Int>> { override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>) = b.value.compareTo(a.value) }
