package com.seldaro.commerce.feature.inventory.velocity.network

import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityRequest
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityResponse

/**
 * Delivers the response through onResult instead of returning it.
 */
interface IInventoryVelocityNetwork {
    suspend fun retrieve(
        request: RetrieveInventoryVelocityRequest,
        onResult: (RetrieveInventoryVelocityResponse) -> Unit
    )
}
