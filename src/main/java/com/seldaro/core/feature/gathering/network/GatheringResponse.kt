/*
 * Serializable reply for a gathering request: status text, plus an optional gathering and the
 * caller's membership.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.Gathering
import com.seldaro.core.feature.gathering.model.MyMembership
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys decode as empty strings or null.
 */
@Serializable
data class GatheringResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Gathering? = null,
    val myMembership: MyMembership? = null,
)
