package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Request body of the roles `/me` call: the gathering whose membership the caller asks for.
 */
@Serializable
internal data class MyMembershipRequest(
    val gatheringId: String,
)
