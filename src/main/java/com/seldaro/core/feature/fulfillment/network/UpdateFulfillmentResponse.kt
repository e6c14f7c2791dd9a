package com.seldaro.core.feature.fulfillment.network

import com.seldaro.core.feature.fulfillment.model.Fulfillment
import kotlinx.serialization.Serializable

/**
 * Status and message envelope around the fulfillment the server returns; missing keys decode to
 * the defaults.
 */
@Serializable
data class UpdateFulfillmentResponse(
    val status: String = "",
    val message: String = "",
    val payload: Fulfillment? = null,
)
