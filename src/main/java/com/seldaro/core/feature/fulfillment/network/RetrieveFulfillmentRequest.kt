/*
 * Serializable request with four string fields plus page and limit; omitted arguments default to
 * empty strings, page 0 and limit 50.
 */
package com.seldaro.core.feature.fulfillment.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveFulfillmentRequest(
    val orderId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val status: String = "",
    val page: Int = 0,
    val limit: Int = 50
)
