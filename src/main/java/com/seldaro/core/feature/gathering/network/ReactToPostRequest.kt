/*
 * Serializable request carrying a post ID and an emoji; only postId must be supplied.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class ReactToPostRequest(
    val postId: String,
    val emoji: String = ""
)
