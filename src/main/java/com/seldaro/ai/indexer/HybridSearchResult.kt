/*
 * Holds one hybrid search hit: its paths, an optional line range and snippet, the match type and a
 * score.
 */
package com.seldaro.ai.indexer

data class HybridSearchResult(
    val fullPath: String,
    val relativePath: String,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val snippet: String? = null,
    val matchType: SemanticMatchType,
    val score: Double
)
