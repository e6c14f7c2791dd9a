/*
 * Serializable pair of a facet value and its count; missing fields decode to defaults.
 */
package com.seldaro.core.feature.search.model

import kotlinx.serialization.Serializable

@Serializable
data class FacetValue(
    val value: String = "",
    val count: Int = 0
)
