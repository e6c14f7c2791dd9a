/*
 * Serializable paged request for a gathering's role audit, defaulting to page 0 with limit 50.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class RoleAuditRequest(
    val gatheringId: String,
    val page: Int = 0,
    val limit: Int = 50,
)
