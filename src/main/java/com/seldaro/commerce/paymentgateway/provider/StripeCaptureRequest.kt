/*
 * Serializable capture request; neither field has a default, so decoding requires both.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

@Serializable data class StripeCaptureRequest(val paymentIntentId: String, val amount: Long)
