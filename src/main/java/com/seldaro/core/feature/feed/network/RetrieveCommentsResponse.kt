/*
 * Decoded reply to a comments request, holding a status code, a message and the returned feed
 * comments.
 */
package com.seldaro.core.feature.feed.network

import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing any key still decodes.
 */
@Serializable
internal data class RetrieveCommentsResponse(
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,
    val message: String = "",
    val payload: List<FeedComment> = emptyList()
)
