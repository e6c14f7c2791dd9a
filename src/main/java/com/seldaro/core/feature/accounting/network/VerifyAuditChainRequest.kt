/*
 * Serializable request naming a business, with entity type and id defaulting to empty strings.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyAuditChainRequest(
    val businessId: String,
    val entityType: String = "",
    val entityId: String = ""
)
