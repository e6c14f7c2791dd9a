/*
 * Serializable request carrying business, store and config ids, each defaulting to empty.
 */
package com.seldaro.core.feature.shipping.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveShippingConfigRequest(
    val businessId: String = "",
    val storeId: String = "",
    val id: String = "",
)
