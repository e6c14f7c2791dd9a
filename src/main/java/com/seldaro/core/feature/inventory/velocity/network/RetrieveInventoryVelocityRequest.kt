/*
 * Serializable request naming a business, store and period bounds; every field has a default, so
 * any may be omitted.
 */
package com.seldaro.core.feature.inventory.velocity.network

import kotlinx.serialization.Serializable

@Serializable
internal data class RetrieveInventoryVelocityRequest(
    val businessId : String = "",
    val storeId : String = "",
    val periodStart : Long = 0L,
    val periodEnd : Long = 0L,
)
