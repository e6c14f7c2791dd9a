/*
 * Holds one return's summary as a serializable record; every field has an empty or zero default,
 * so decoding tolerates missing keys.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
data class AiReturnSummary(
    val returnId: String = "",
    val orderId: String = "",
    val status: String = "",
    val reason: String = "",
    val refundAmount: Double = 0.0,
    val itemCount: Int = 0,
    val requestedAt: String = "",
)
