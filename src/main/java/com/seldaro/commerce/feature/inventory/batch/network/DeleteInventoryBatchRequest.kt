package com.seldaro.commerce.feature.inventory.batch.network

import kotlinx.serialization.Serializable

/**
 * Delete inventory batch request body.
 * Identification is by **`id`**; **`businessId` is mandatory**.
 */
@Serializable
data class DeleteInventoryBatchRequest(
    val id: String,
    val businessId: String,
)
