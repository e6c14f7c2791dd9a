/*
 * Serializable body of user, business, store and order ids.
 */
package com.seldaro.core.feature.returns.network

import kotlinx.serialization.Serializable

/**
 * Each id defaults to an empty string when not passed.
 */
@Serializable
internal data class RetrieveReturnRequestBody(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val orderId: String = "",
)
