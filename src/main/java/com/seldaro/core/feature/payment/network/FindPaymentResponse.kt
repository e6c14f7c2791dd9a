/*
 * Wraps a found Payment for kotlinx serialization; a missing payload field becomes null.
 */
package com.seldaro.core.feature.payment.network

import com.seldaro.core.feature.payment.model.Payment
import kotlinx.serialization.Serializable

@Serializable
data class FindPaymentResponse(
    val payload: Payment? = null
)
