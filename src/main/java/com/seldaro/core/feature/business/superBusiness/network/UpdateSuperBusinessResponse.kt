package com.seldaro.core.feature.business.superBusiness.network

import com.seldaro.core.feature.business.superBusiness.model.SuperBusiness
import kotlinx.serialization.Serializable

/**
 * API response for update super business endpoint.
 */
@Serializable
internal data class UpdateSuperBusinessResponse(
    val status: String = "",
    val message: String? = null,
    val payload: SuperBusiness? = null,
)
