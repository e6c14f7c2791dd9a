/*
 * Holds one refund as a serializable value; every field has a default, so input missing any key
 * still decodes, with status starting PENDING.
 */
package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.refund.RefundStatus
import kotlinx.serialization.Serializable

@Serializable
data class Refund(
        val id: String = "",
        val paymentId: String = "",
        val amount: Long = 0L,
        val currency: String = "",
        val status: RefundStatus = RefundStatus.PENDING,
        val reason: String = "",
        val createdAt: String = "",
)
