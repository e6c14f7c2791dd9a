/*
 * Serializable reply to an offer deletion; absent fields decode as empty strings.
 */
package com.seldaro.core.feature.inventory.offer.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteOfferResponse(
    val status: String = "",
    @SerialName("Error")
    val error: String = "",
    val message: String = ""
)
