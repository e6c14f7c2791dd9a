/*
 * Serializable create response; since every field has a default, a missing status, message or
 * payload decodes as empty or null.
 */
package com.seldaro.core.feature.looking.network

import com.seldaro.core.feature.looking.model.Looking
import kotlinx.serialization.Serializable

@Serializable
data class CreateLookingResponse(
    val status: String = "",
    val message: String = "",
    val payload: Looking? = null
)
