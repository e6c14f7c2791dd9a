/*
 * Serializes the product and business ids under the JSON keys digitalProductId and businessId,
 * both required.
 */
package com.seldaro.core.feature.digital.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteDigitalProductRequest(
    @SerialName("digitalProductId")
    val digitalProductId: String,
    @SerialName("businessId")
    val businessId: String
)
