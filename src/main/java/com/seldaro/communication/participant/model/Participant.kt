/*
 * Serializable record describing one chat participant, keyed by user id.
 */
package com.seldaro.communication.participant.model

import kotlinx.serialization.Serializable

/**
 * Defaults let payloads omit every field except userId; isRegistered defaults to true.
 */
@Serializable
data class Participant(
    val userId: String,
    val displayName: String = "",
    val subtitle: String = "",
    val phoneNumber: String = "",
    val isRegistered: Boolean = true,
)
