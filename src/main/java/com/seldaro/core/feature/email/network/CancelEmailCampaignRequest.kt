/*
 * Holds a campaign id and business id, serialized with kotlinx.serialization.
 */
package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelEmailCampaignRequest(
    val id: String,
    val businessId: String
)
