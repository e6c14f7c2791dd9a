/*
 * Holds a status, message and invoice summaries, each defaulting to empty when absent from
 * serialized input.
 */
package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceListEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: List<InvoiceSummary> = emptyList()
)
