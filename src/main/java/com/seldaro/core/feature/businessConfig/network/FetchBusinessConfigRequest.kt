/*
 * Request body for fetching a business config; only businessId has no default.
 */
package com.seldaro.core.feature.businessConfig.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchBusinessConfigRequest(
    val businessId: String,
    val userId: String = "",
    val lastSyncDate: String = ""
)
