/*
 * Holds one seller's summed item amount and the commission charged on it.
 */
package com.seldaro.commerce.paymentgateway.split

import kotlinx.serialization.Serializable

@Serializable
data class PaymentSplit(
    val sellerId: String,
    val amount: Long,
    val commission: Long = 0L
)
