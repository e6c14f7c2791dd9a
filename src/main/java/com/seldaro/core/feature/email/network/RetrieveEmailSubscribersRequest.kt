/*
 * Serializable paged query for a business's email subscribers, optionally narrowed by list name
 * and subscription state.
 */
package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveEmailSubscribersRequest(
    val businessId: String,
    val list: String = "",
    val isSubscribed: Boolean? = null,
    val page: Int = 0,
    val limit: Int = 50,
)
