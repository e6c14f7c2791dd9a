package com.seldaro.core.feature.platform.model

import kotlinx.serialization.Serializable

/**
 * Platform branding config: app identity, logos, seed color, tagline, font family and corner radius.
 */
@Serializable
data class PlatformBranding(
    val appId: String = "",
    val seedColorHex: String = "",
    val appName: String = "",
    val tagline: String = "",
    val logoLightUrl: String = "",
    val logoDarkUrl: String = "",
    val fontFamilyName: String = "",
    val cornerRadiusDp: Int = 16,
)
