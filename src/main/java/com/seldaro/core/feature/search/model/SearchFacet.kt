/*
 * Serializable search facet holding a name, field and its FacetValue entries, all defaulting to
 * empty.
 */
package com.seldaro.core.feature.search.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchFacet(val name: String = "", val field: String = "", val values: List<FacetValue> = emptyList())
