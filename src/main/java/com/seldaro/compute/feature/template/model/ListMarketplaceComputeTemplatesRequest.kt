/*
 * Serializable marketplace template filter; kind and query stay null when not given.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class ListMarketplaceComputeTemplatesRequest(
    val kind: String? = null,
    val query: String? = null,
)
