/*
 * Serializable payload carrying a comment body, internal flag, attachment strings and author
 * identity.
 */
package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class WireCreateCommentRequest(
    val body: String = "",
    val isInternal: Boolean = false,
    val attachments: List<String> = emptyList(),
    val authorId: String = "",
    val authorName: String = "",
)
