package com.seldaro.ai.mcp

import com.seldaro.ai.indexer.HybridSearchOutcome
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.model.IndexedDirectory

/** Hybrid search for [query], limited to [scopedDir] when one is given, returning up to 6 hits. */
private suspend fun buildPackOutcome(search: SemanticSearch, query: String, scopedDir: IndexedDirectory?): HybridSearchOutcome =
    search.hybridSearch(query, scopedDir?.id, 6)
