/*
 * Serializable invoice query that requires a userId and takes optional subscription and business
 * ids; paging defaults to page 1 with limit 50.
 */
package com.seldaro.core.feature.subscription.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveInvoicesRequest(
    val subscriptionId: String? = null,
    val userId: String,
    val businessId: String? = null,
    val page: Int = 1,
    val limit: Int = 50
)
