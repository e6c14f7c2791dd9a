/*
 * Request data naming the user and channel for a feed fetch.
 */
package com.seldaro.core.feature.feed.network

import kotlinx.serialization.Serializable

@Serializable
internal data class RetrieveFeedRequest(val userId: String = "", val channel: String = "")
