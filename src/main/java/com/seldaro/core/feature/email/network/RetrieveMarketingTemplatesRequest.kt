package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailMarketingCategory
import kotlinx.serialization.Serializable

/**
 * Request to retrieve marketing templates
 */
@Serializable
data class RetrieveMarketingTemplatesRequest(
    val businessId: String,
    val category: EmailMarketingCategory? = null,
    val isActive: Boolean? = null,
    val page: Int = 0,
    val limit: Int = 50
)
