/*
 * Serializable feed request for one context; unless set, the event filter is null and paging asks
 * for page 0 with 20 items.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class FeedQuery(
    val contextId: String,
    val eventId: String? = null,
    val page: Int = 0,
    val pageSize: Int = 20
)
