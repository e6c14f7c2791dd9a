/*
 * Bundles the symbols, imports and chunks from one parse, plus optional extras.
 */
package com.seldaro.ai.parser

data class LanguageParseResult(
    val symbols: List<ParsedSymbol>,
    val imports: List<ParsedImport>,
    val chunks: List<ParsedChunk>,
    val typeRelations: List<ParsedTypeRelation> = emptyList(),
    val callEdges: List<ParsedCallEdge> = emptyList(),
    val metrics: FileMetrics? = null,
)
