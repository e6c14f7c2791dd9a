package com.seldaro.core.feature.feed.network

import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.Serializable

/**
 * Feed response DTO. `status` is serialized with `FlexibleIntSerializer`.
 */

@Serializable
data class RetrieveFeedResponse(
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,
    val message: String = "",
    val payload: List<FeedPost> = emptyList()
)
