package com.seldaro.core.feature.inventory.tag.network

import kotlinx.serialization.Serializable

/**
 * RetrieveTagRequest is a data class that represents the request to fetch tags.
 * It includes the unique identifiers for the business and store.
 *
 * @property businessId The unique identifier for the business.
 * @property storeId The unique identifier for the store.
 */
@Serializable
data class RetrieveTagRequest(
    val businessId: String = "",
    val storeId: String = "",
)
