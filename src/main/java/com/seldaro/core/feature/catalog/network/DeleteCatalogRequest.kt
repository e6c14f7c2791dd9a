/*
 * Serializable request body holding the catalog id and business id for a delete.
 */
package com.seldaro.core.feature.catalog.network

import kotlinx.serialization.Serializable

@Serializable
public data class DeleteCatalogRequest(
    val id: String = "",
    val businessId: String = ""
)
