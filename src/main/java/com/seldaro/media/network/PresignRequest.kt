package com.seldaro.media.network

import kotlinx.serialization.Serializable

/**
 * Presign request DTO. The audience-specific IDs (featureObjectId, userId,
 * businessId) are optional and default to empty.
 */
@Serializable
data class PresignRequest(
    val scope: String,
    val entityId: String,
    val category: String,
    val mimeType: String,
    val fileSize: Long,
    val featureObjectId: String = "",
    val userId: String = "",
    val businessId: String = "",
)
