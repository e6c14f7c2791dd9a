package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

// ---- Retrieve campaigns for a business -------------------------------

@Serializable
data class RetrieveEmailCampaignsRequest(
    val businessId: String,
    val status: String = "",
    val page: Int = 0,
    val limit: Int = 50,
)
