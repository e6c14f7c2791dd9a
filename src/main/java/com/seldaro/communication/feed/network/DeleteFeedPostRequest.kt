/*
 * Serializable body carrying the id of the feed post to delete.
 */
package com.seldaro.communication.feed.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteFeedPostRequest(
    val id: String = ""
)
