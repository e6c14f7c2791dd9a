/*
 * Holds the reply to a business update; the defaults let absent keys decode as empty text and a
 * null business.
 */
package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import kotlinx.serialization.Serializable

@Serializable
data class UpdateBusinessResponse(
    val status: String = "",
    val message: String = "",
    val payload: Business? = null
)
