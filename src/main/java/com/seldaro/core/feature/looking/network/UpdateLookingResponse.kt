/*
 * Models a serializable response with status text, message text and an optional Looking payload.
 */
package com.seldaro.core.feature.looking.network

import com.seldaro.core.feature.looking.model.Looking
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class UpdateLookingResponse(
    val status: String = "",
    val message: String = "",
    val payload: Looking? = null
)
