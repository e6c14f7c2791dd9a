/*
 * Serializable invoice reply; defaulted fields may be missing from decoded input.
 */
package com.seldaro.core.feature.subscription.network

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceResponse(
    val status: String = "",
    val message: String = "",
    val payload: InvoicePayload? = null
)
