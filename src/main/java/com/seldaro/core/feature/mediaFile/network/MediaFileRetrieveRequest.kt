/*
 * Serializable pair of business and feature-object ids, both defaulting to empty strings.
 */
package com.seldaro.core.feature.mediaFile.network

import kotlinx.serialization.Serializable

@Serializable
data class MediaFileRetrieveRequest(
    val businessId: String = "",
    val featureObjectId: String = ""
)
