/*
 * Holds the server's reply to creating a business type, with the created type as payload.
 */
package com.seldaro.core.feature.businessType.network

import com.seldaro.core.feature.businessType.model.BusinessType
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization accepts JSON missing any of these keys.
 */
@Serializable
data class CreateBusinessTypeResponse(
    val status: String = "",
    val message: String = "",
    val payload: BusinessType? = null
)
