/*
 * Serializable response carrying one page of storage locations along with status, message and
 * paging fields.
 */
package com.seldaro.core.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.model.StorageLocation
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so missing keys decode as empty text or list, page 0, limit 50.
 */
@Serializable
data class RetrieveStorageLocationsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<StorageLocation> = emptyList(),
    val page: Int = 0,
    val limit: Int = 50,
    val total: Long = 0,
    val hasMore: Boolean = false
)
