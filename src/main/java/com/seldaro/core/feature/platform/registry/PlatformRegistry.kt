/*
 * Keeps the active platform profile in a StateFlow for observers and copies its branding into
 * SeldaroClientConfig on activation. reset only restores the empty profile in the flow.
 */
package com.seldaro.core.feature.platform.registry

import com.seldaro.core.feature.platform.model.PlatformFeatureFlags
import com.seldaro.core.network.rest.SeldaroClientConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the current platform profile and propagates brand values to [SeldaroClientConfig]. */
object PlatformRegistry {
    private val _current = MutableStateFlow(PlatformProfile.Empty)
    val current: StateFlow<PlatformProfile> = _current.asStateFlow()

    fun activate(profile: PlatformProfile) {
        _current.value = profile
        // A blank or unparsable seed color leaves the earlier brandSeedColor in place, while the
        // app name and tagline are always overwritten.
        parseHexToArgbULong(profile.branding.seedColorHex)?.let {
            SeldaroClientConfig.brandSeedColor = it
        }
        SeldaroClientConfig.brandAppName = profile.branding.appName
        SeldaroClientConfig.brandTagline = profile.branding.tagline
    }

    private fun parseHexToArgbULong(hex: String): ULong? {
        if (hex.isBlank()) return null
        val body = hex.removePrefix("#").removePrefix("0x").removePrefix("0X").uppercase()
        return when (body.length) {
            // Six digits get an opaque alpha byte, so "#1A2B3C" becomes 0xFF1A2B3C; eight digits
            // are used as given.
            6 -> body.toLongOrNull(16)?.or(0xFF000000L)?.toULong()
            8 -> body.toLongOrNull(16)?.toULong()
            else -> null
        }
    }

    /**
     * Reads the flags of whatever profile is current at call time.
     */
    fun isEnabled(selector: (PlatformFeatureFlags) -> Boolean): Boolean = selector(_current.value.features)

    fun reset() {
        _current.value = PlatformProfile.Empty
    }
}
