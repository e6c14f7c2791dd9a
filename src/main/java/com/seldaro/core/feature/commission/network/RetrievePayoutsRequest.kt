/*
 * Serializable query for one page of payouts; only businessId must be given, and the other fields
 * default to empty strings, page 0 and limit 50.
 */
package com.seldaro.core.feature.commission.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrievePayoutsRequest(
    val businessId: String,
    val affiliateId: String = "",
    val status: String = "",
    val page: Int = 0,
    val limit: Int = 50,
)
