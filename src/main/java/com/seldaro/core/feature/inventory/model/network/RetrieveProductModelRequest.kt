/*
 * Serializable request body carrying a single business identifier, used to ask for product models.
 */
package com.seldaro.core.feature.inventory.model.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductModelRequest(
    val businessId: String = ""
)
