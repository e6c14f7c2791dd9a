/*
 * Holds a serializable status, optional message and optional SuperBusiness payload; defaults let
 * absent keys decode, leaving payload null.
 */
package com.seldaro.core.feature.business.superBusiness.network

import com.seldaro.core.feature.business.superBusiness.model.SuperBusiness
import kotlinx.serialization.Serializable

@Serializable
data class AdminCreateSuperBusinessResponse(
    val status: String = "",
    val message: String? = null,
    val payload: SuperBusiness? = null
)
