/*
 * Serializable stats request holding an id and business id; neither has a default, so both are
 * required.
 */
package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveEmailCampaignStatsRequest(
    val id: String,
    val businessId: String
)
