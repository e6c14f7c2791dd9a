/*
 * Serializable body carrying business, store, user and offer details; every field defaults to an
 * empty string, and amounts travel as text rather than numbers.
 */
package com.seldaro.core.feature.inventory.offer.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateOfferRequest(
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
    val name: String = "",
    val offerAmount: String = "",
    val minimumAmount: String = "",
    val description: String = ""
)
