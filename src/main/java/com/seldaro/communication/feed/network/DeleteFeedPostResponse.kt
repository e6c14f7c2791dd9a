/*
 * Serializable delete reply; fields missing from the payload take their declared defaults.
 */
package com.seldaro.communication.feed.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteFeedPostResponse(
    val status: String = "",
    val message: String = ""
)
