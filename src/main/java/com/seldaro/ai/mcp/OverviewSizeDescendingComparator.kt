/*
 * Orders map entries by Long value, largest size first; keys are ignored.
 */
package com.seldaro.ai.mcp

@PublishedApi internal class OverviewSizeDescendingComparator : Comparator<Map.Entry<*, Long>> { override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>) = b.value.compareTo(a.value) }
