/*
 * Serializable invitation reply whose fields all have defaults, so absent JSON keys decode to
 * empty strings or a null payload.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.Invitation
import kotlinx.serialization.Serializable

@Serializable
data class InvitationResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Invitation? = null
)
