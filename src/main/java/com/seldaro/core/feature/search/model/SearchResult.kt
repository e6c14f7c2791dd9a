/*
 * Carries one page of search hits with paging counters, facet groups and query timing.
 */
package com.seldaro.core.feature.search.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing keys decodes as an empty first page.
 */
@Serializable
public data class SearchResult<T>(
    public val items: List<T> = emptyList(),
    public val total: Long = 0L,
    public val page: Int = 1,
    public val limit: Int = 20,
    public val hasMore: Boolean = false,
    public val facets: List<SearchFacet> = emptyList(),
    public val queryTimeMs: Long = 0L,
)
