/*
 * Describes one platform as a serializable value in which every field has a default, so decoding
 * data with missing keys still yields a profile, falling back to English and the shared OAuth
 * mode.
 */
package com.seldaro.core.feature.platform.registry

import com.seldaro.core.feature.platform.model.PlatformAuthConfig
import com.seldaro.core.feature.platform.model.PlatformBranding
import com.seldaro.core.feature.platform.model.PlatformFeatureFlags
import kotlinx.serialization.Serializable

@Serializable
data class PlatformProfile(
    val appId: String = "",
    val label: String = "",
    val branding: PlatformBranding = PlatformBranding(),
    val features: PlatformFeatureFlags = PlatformFeatureFlags(),
    val auth: PlatformAuthConfig = PlatformAuthConfig(),
    val defaultLocale: String = "en",
    val supportedLocales: List<String> = listOf("en"),
    val oauthMode: String = "shared",
) {
    companion object {
        /**
         * One shared instance built from all the defaults, with a blank appId and label.
         */
        val Empty = PlatformProfile()
    }
}
