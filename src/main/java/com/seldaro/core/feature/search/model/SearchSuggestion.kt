/*
 * Holds suggestion items, recent searches and popular search strings for one business and query.
 */
package com.seldaro.core.feature.search.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has an empty default, so kotlinx serialization accepts input that omits any of
 * these keys.
 */
@Serializable
data class SearchSuggestion(
    val businessId: String = "",
    val query: String = "",
    val suggestions: List<SuggestionItem> = emptyList(),
    val recentSearches: List<RecentSearch> = emptyList(),
    val popularSearches: List<String> = emptyList(),
) : BaseDataClass()
