/*
 * Names the three states a RefundResult can report, PENDING by default.
 */
package com.seldaro.commerce.paymentgateway.refund

import kotlinx.serialization.Serializable

@Serializable
enum class RefundStatus {
    PENDING,
    PROCESSED,
    FAILED
}
