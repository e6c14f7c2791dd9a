package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Request body for updating a recurring template.
 *
 *   - `id` + `businessId` required
 *   - name/description/scheduleCron only included when non-empty
 *   - isActive included only when non-null
 *   - endDate included only when non-empty
 */
@Serializable
data class UpdateRecurringTemplateRequest(
    val id: String,
    val businessId: String,
    val name: String = "",
    val description: String = "",
    val scheduleCron: String = "",
    val isActive: Boolean? = null,
    val endDate: String = "",
)
