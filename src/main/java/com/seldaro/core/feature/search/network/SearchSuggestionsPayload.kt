/*
 * Serializable search-suggestions response carrying suggestion items and popular search strings;
 * when either field is missing from the input, it decodes as an empty list.
 */
package com.seldaro.core.feature.search.network

import com.seldaro.core.feature.search.model.SuggestionItem
import kotlinx.serialization.Serializable

@Serializable
data class SearchSuggestionsPayload(
    val suggestions:     List<SuggestionItem> = emptyList(),
    val popularSearches: List<String>         = emptyList()
)
