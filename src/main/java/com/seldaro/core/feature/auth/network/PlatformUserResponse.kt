package com.seldaro.core.feature.auth.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

/**
 * Backend response envelope that wraps a [SeldaroUser] payload.
 *
 * Example:
 * ```json
 * {
 *   "status": "OK",
 *   "message": "verified",
 *   "payload": { "email": "user@example.com", ... }
 * }
 * ```
 */
@Serializable
data class PlatformUserResponse(
    val status: String = "",
    val message: String = "",
    val payload: SeldaroUser? = null,
)
