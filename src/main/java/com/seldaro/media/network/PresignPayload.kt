/*
 * Serializable file id, upload URL, media URL and expiry, all kept as plain strings.
 */
package com.seldaro.media.network

import kotlinx.serialization.Serializable

@Serializable
data class PresignPayload(
    val fileId: String,
    val uploadUrl: String,
    val mediaUrl: String,
    val expiresAt: String,
)
