/*
 * Serializable record of one business's AI policy: model and provider allowlists, byokRequired,
 * retention, redaction and local-only flags, and token limits.
 */
package com.seldaro.core.feature.aigateway.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing fields decode to null allowlists and zero counts.
 */
@Serializable
data class AiOrgPolicy(
    val businessId: String = "",
    val modelAllowlist: List<String>? = null,
    val providerAllowlist: List<String>? = null,
    val byokRequired: Boolean = false,
    val retentionDays: Int = 0,
    val redactionRequired: Boolean = false,
    val localOnlyMode: Boolean = false,
    val maxMonthlyTokens: Long = 0L,
    val perUserDailyTokens: Long = 0L,
    val isDeleted: Int = 0
) : BaseDataClass()
