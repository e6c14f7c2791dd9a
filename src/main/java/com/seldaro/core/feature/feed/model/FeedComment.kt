/*
 * Holds one serializable feed comment; every field defaults to an empty string, so keys missing
 * from a payload still decode.
 */
package com.seldaro.core.feature.feed.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedComment(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val userProfilePicture: String = "",
    val content: String = "",
    val createdAt: String = ""
)
