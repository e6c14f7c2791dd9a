/*
 * Serializable set of four optional identifiers; each stays null unless given in code or in
 * decoded input.
 */
package com.seldaro.core.feature.sale.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSaleRequest(
    val businessId: String? = null,
    val storeId: String? = null,
    val customerId: String? = null,
    val invoiceId: String? = null
)
