/*
 * Orders map entries by Long value, descending; equal values compare as zero.
 */
package com.seldaro.ai.mcp

@PublishedApi internal class StatsSizeDescendingComparator : Comparator<Map.Entry<*, Long>> { override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>) = b.value.compareTo(a.value) }
