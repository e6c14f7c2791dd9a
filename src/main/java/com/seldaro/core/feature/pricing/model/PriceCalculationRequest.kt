/*
 * Holds the inputs for one price calculation as a serializable value object.
 */
package com.seldaro.core.feature.pricing.model

import kotlinx.serialization.Serializable

/**
 * Only productId is required when decoding; absent fields take the defaults below.
 */
@Serializable
data class PriceCalculationRequest(
    val productId: String,
    val quantity: Int = 1,
    val customerGroupId: String = "",
    val customerId: String = "",
    val couponCode: String = "",
    val channel: String = "DEFAULT",
    val businessId: String = "",
    val storeId: String = "",
)
