/*
 * Serializable filter and paging parameters for looking up support tickets; every field has a
 * default, so callers can set only the ones they need.
 */
package com.seldaro.core.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSupportTicketsRequest(
    val businessId: String = "",
    val customerId: String = "",
    val status: String = "",
    val category: String = "",
    val priority: String = "",
    val assignedTo: String = "",
    val page: Int = 0,
    val limit: Int = 50
)
