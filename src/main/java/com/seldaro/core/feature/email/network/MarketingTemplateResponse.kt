package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.MarketingEmailTemplate
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing any of them still decodes, with payload null.
 */
@Serializable
data class MarketingTemplateResponse(
    val status: String = "",
    val message: String = "",
    val payload: MarketingEmailTemplate? = null
)
