package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

/** One invoice in the billing history; every field defaults to empty when absent. */
@Serializable
data class InvoiceSummary(
    val id: String = "",
    val invoiceNumber: String = "",
    val amount: Double = 0.0,
    val currencyCode: String = "",
    val status: String = "",
    val periodStart: String = "",
    val periodEnd: String = "",
    val paidAt: String = "",
    val createdAt: String = "",
)
