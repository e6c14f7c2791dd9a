/*
 * Serializable request payload holding a catalog id and a business id.
 */
package com.seldaro.core.feature.catalog.network

import kotlinx.serialization.Serializable

@Serializable
data class UnshareCatalogRequest(
    val id: String = "",
    val businessId: String = ""
)
