/*
 * Records one user's emoji reaction to a post.
 */
package com.seldaro.core.feature.feed.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has an empty-string default, so missing keys still decode.
 */
@Serializable
data class PostReaction(
    val postId: String = "",
    val userId: String = "",
    val emoji: String = ""
) : BaseDataClass()
