/*
 * Serializable request body of business, store and feature-object identifiers, each defaulting to
 * empty.
 */
package com.seldaro.core.feature.inventory.offer.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveOfferRequest(
    val businessId: String = "",
    val storeId: String = "",
    val featureObjectId: String = ""
)
