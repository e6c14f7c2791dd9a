/*
 * Serializable request pairing a business id with the product id to blacklist.
 */
package com.seldaro.core.feature.inventory.blacklist.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateBlacklistRequest(
    val businessId: String = "",
    val productId: String = ""
)
