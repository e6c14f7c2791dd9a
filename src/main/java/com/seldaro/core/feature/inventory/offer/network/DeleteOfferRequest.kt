/*
 * Serializable request body carrying the identifier of one offer to delete.
 */
package com.seldaro.core.feature.inventory.offer.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteOfferRequest(
    val id: String = ""
)
