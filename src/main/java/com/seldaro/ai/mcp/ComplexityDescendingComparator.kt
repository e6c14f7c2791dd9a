/*
 * Orders file metrics by cyclomatic complexity, highest first, because b is compared against a.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.model.FileMetricsResult

@PublishedApi internal class ComplexityDescendingComparator : Comparator<FileMetricsResult> { override fun compare(a: FileMetricsResult, b: FileMetricsResult) = b.cyclomaticComplexity.compareTo(a.cyclomaticComplexity) }
