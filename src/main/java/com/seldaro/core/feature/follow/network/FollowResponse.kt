/*
 * Serializable reply with status, message and a Follow payload that stays null when the field is
 * absent.
 */
package com.seldaro.core.feature.follow.network

import com.seldaro.core.feature.follow.model.Follow
import kotlinx.serialization.Serializable

@Serializable
data class FollowResponse(
    val status: String = "",
    val message: String = "",
    val payload: Follow? = null
)
