/*
 * Serializable payload pairing a payment id with the amount to capture.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class RazorpayCaptureRequest(val paymentId: String, val amount: Long)
