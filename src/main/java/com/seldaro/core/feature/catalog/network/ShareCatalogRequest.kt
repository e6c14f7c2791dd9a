/*
 * Serializable request pairing an id with a businessId, both defaulting to empty strings.
 */
package com.seldaro.core.feature.catalog.network

import kotlinx.serialization.Serializable

@Serializable
data class ShareCatalogRequest(
    val id: String = "",
    val businessId: String = ""
) {
}
