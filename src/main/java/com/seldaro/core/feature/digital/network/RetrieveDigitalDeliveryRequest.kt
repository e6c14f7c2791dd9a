/*
 * Serializable request holding the one delivery ID to retrieve.
 */
package com.seldaro.core.feature.digital.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDigitalDeliveryRequest(
    val deliveryId: String
)
