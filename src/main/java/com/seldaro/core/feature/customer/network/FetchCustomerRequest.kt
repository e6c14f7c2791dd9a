/*
 * Serializable request carrying business, store, last-sync and paging fields; unless overridden,
 * it asks for page 0 with a limit of 50.
 */
package com.seldaro.core.feature.customer.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchCustomerRequest(
    val businessId: String,
    val storeId: String = "",
    val lastSyncDate: String,
    val page: Int = 0,
    val limit: Int = 50
)
