/*
 * Serializable reply holding a status read through FlexibleIntSerializer, a message and an
 * optional FeedPost; any absent field decodes to its default.
 */
package com.seldaro.core.feature.feed.network

import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.Serializable

@Serializable
data class LikeFeedPostResponse(
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,
    val message: String = "",
    val payload: FeedPost? = null
)
