package com.seldaro.core.feature.payment.network

import kotlinx.serialization.Serializable

/**
 * Request for retrieving payments by id.
 */
@Serializable
data class RetrievePaymentRequest(
    val id: String = ""
)
