/*
 * Serializable request naming a post whose comments are fetched, with the page number defaulting
 * to zero.
 */
package com.seldaro.core.feature.gathering.network

@kotlinx.serialization.Serializable
data class GetCommentsRequest(val postId: String, val page: Int = 0)
