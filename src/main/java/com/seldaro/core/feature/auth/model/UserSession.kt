/*
 * Holds one signed-in session's tokens, device, platform, app and expiry for serialization; every
 * field has a default, so UserSession() builds an empty, inactive session.
 */
package com.seldaro.core.feature.auth.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class UserSession(
    val userId: String = "",
    val token: String = "",
    val refreshToken: String = "",
    val deviceId: String = "",
    val deviceName: String = "",
    val platform: String = "",
    val ipAddress: String = "",
    val isActive: Boolean = false,
    val expiresAt: Long = 0L,
    val appId: String = ""
) : BaseDataClass()
