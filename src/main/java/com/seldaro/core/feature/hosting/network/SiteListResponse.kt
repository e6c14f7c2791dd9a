/*
 * Holds a status, message and Site list; absent keys decode to empty defaults.
 */
package com.seldaro.core.feature.hosting.network

import com.seldaro.core.feature.hosting.model.Site
import kotlinx.serialization.Serializable

@Serializable
data class SiteListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Site> = emptyList(),
)
