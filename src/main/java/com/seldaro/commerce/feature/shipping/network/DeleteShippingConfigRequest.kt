/*
 * Serializable JSON body that both delete methods post to identify the config and its business.
 */
package com.seldaro.commerce.feature.shipping.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteShippingConfigRequest(
    val id: String,
    val businessId: String,
)
