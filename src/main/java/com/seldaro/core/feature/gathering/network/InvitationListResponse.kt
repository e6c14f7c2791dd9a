/*
 * Serializable response that wraps a list of invitations together with status, message and event
 * strings.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.Invitation

/**
 * Every field has a default, so keys missing from the input decode to empty strings or an empty
 * list.
 */
@kotlinx.serialization.Serializable
data class InvitationListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<Invitation> = emptyList()
)
