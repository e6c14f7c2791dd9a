/*
 * One seller's amount in a currency, which defaults to INR when omitted.
 */
package com.seldaro.commerce.paymentgateway.split

import kotlinx.serialization.Serializable

@Serializable
data class SplitItem(
    val sellerId: String,
    val amount: Long,
    val currency: String = "INR"
)
