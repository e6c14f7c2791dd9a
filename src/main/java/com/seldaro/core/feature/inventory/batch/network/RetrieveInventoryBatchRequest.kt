/*
 * Serializable batch retrieve request carrying business and store ids, both defaulting to empty.
 */
package com.seldaro.core.feature.inventory.batch.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveInventoryBatchRequest(
    val businessId:String="",
    val storeId:String="",
)
