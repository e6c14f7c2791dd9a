/*
 * Serializable payment id and amount pair; with no defaults, decoding needs both keys.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

@Serializable
data class PhonePeCaptureRequest(val paymentId: String, val amount: Long)
