package com.seldaro.communication.event.network

import kotlinx.serialization.Serializable

/**
 * The events of one user (organised or invited to).
 */
@Serializable
data class RetrieveEventRequest(
	val userId: String = ""
)
