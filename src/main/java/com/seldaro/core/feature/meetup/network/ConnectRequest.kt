/*
 * Serializable body pairing a user id with a target user id; both fields have defaults, so either
 * may be missing when decoded.
 */
package com.seldaro.core.feature.meetup.network

import kotlinx.serialization.Serializable

@Serializable
data class ConnectRequest(
    val userId: String = "",
    val targetUserId: String = ""
)
