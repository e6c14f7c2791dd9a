package com.seldaro.ai.indexer

/**
 * Search hits plus the embedding provider, if any, that served them.
 */
data class HybridSearchOutcome(
    val results: List<HybridSearchResult>,
    /**
     * The embedding provider that was used for the semantic side of this
     * query, or `null` when none was used.
     */
    val semanticProviderId: String? = null
)
