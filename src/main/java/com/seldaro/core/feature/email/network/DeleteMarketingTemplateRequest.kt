/*
 * Serializable request body that holds a template id and a business id.
 */
package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteMarketingTemplateRequest(
    val id: String,
    val businessId: String,
)
