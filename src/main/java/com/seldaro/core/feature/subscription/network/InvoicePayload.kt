/*
 * Serializable paging envelope that can hold an invoice list, a single nullable invoice, or both;
 * every field has a default, so a payload missing any key still decodes.
 */
package com.seldaro.core.feature.subscription.network

import com.seldaro.core.feature.subscription.model.SubscriptionInvoice
import kotlinx.serialization.Serializable

@Serializable
data class InvoicePayload(
    val invoices: List<SubscriptionInvoice> = emptyList(),
    val invoice: SubscriptionInvoice? = null,
    val total: Long = 0,
    val page: Int = 1,
    val limit: Int = 50,
    val hasMore: Boolean = false,
)
