/*
 * Models the reply to a feed post update; fields missing from the input decode to 0, an empty
 * message and a null payload.
 */
package com.seldaro.core.feature.feed.network

import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFeedPostResponse(
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,
    val message: String = "",
    val payload: FeedPost? = null
)
