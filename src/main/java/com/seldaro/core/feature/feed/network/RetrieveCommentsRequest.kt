/*
 * Paged comment query for one post; if page or pageSize is omitted, they default to 1 and 20.
 */
package com.seldaro.core.feature.feed.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCommentsRequest(
    val postId: String = "",
    val page: Int = 1,
    val pageSize: Int = 20
)
