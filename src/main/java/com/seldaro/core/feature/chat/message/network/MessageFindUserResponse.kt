/*
 * Carries status, message and event strings plus an optional profile payload, decoded through
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.chat.message.network

import com.seldaro.core.feature.auth.model.SeldaroProfile
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the input decode as empty strings or a null
 * payload.
 */
@Serializable
data class MessageFindUserResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: SeldaroProfile? = null
)
