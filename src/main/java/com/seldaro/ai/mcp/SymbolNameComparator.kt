/*
 * Orders symbol search results by name, ascending, using case-sensitive String comparison.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.model.SymbolSearchResult

@PublishedApi internal class SymbolNameComparator : Comparator<SymbolSearchResult> { override fun compare(a: SymbolSearchResult, b: SymbolSearchResult) = a.name.compareTo(b.name) }
