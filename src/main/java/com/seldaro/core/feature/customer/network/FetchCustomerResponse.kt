/*
 * Serializable response carrying status, message, event and lastSyncDate strings plus a Customer
 * list; every field has a default, so keys absent from the input decode as empty values.
 */
package com.seldaro.core.feature.customer.network

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.serialization.Serializable

@Serializable
data class FetchCustomerResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val lastSyncDate: String = "",
    val payload: List<Customer> = emptyList()
)
