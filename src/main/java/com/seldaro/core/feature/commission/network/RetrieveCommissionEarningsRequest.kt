/*
 * Serializable commission-earnings query where only businessId is required; the other fields
 * default to empty strings, page 0 and limit 50.
 */
package com.seldaro.core.feature.commission.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCommissionEarningsRequest(
    val businessId: String,
    val affiliateId: String = "",
    val status: String = "",
    val page: Int = 0,
    val limit: Int = 50
)
