/*
 * Holds a single-business reply: status, message and a Business payload that stays null when
 * missing.
 */
package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSingleBusinessResponse(
    val status: String = "",
    val message: String = "",
    val payload: Business? = null
)
