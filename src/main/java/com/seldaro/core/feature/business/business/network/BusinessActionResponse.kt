package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import kotlinx.serialization.Serializable

/**
 * Business Action Response.
 */
@Serializable
data class BusinessActionResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: Business? = null
)
