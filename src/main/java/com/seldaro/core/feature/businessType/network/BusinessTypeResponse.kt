/*
 * Serializable response envelope with a status string, a message and a BusinessType list; any
 * field missing from the decoded input falls back to an empty value.
 */
package com.seldaro.core.feature.businessType.network

import com.seldaro.core.feature.businessType.model.BusinessType
import kotlinx.serialization.Serializable

@Serializable
data class BusinessTypeResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BusinessType> = emptyList()
)
