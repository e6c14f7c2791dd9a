/*
 * Serializable listing request scoped by business and category, with includeBuiltin defaulting to
 * true when omitted.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class ListComputeTemplatesRequest(
    val businessId: String = "",
    val category: String = "",
    val includeBuiltin: Boolean = true
)
