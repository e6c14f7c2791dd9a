/*
 * Models a serialized reply to creating a post; each field has a default, so missing JSON keys
 * decode to 0, an empty message or a null payload.
 */
package com.seldaro.core.feature.feed.network

import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.Serializable

@Serializable
data class CreateFeedPostResponse(
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,
    val message: String = "",
    val payload: FeedPost? = null
)
