/*
 * Asks for a business's commission rules by page, defaulting to page 0 with limit 50.
 */
package com.seldaro.core.feature.commission.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCommissionRulesRequest(
    val businessId: String,
    val page: Int = 0,
    val limit: Int = 50
)
