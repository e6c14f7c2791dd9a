/*
 * Holds one comment on a post: the post id, the author's id, name and image URL, and the text.
 */
package com.seldaro.core.feature.feed.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has an empty-string default, so input missing a key still decodes.
 */
@Serializable
data class PostComment(
    val postId: String = "",
    val userId: String = "",
    val userName: String = "",
    val userImageUrl: String = "",
    val text: String = ""
) : BaseDataClass()
