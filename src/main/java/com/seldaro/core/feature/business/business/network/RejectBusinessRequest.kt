/*
 * Serializable request body carrying a business ID and its rejection reason.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class RejectBusinessRequest(
    val businessId: String,
    val reason: String
)
