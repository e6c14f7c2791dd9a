/*
 * Decides per app ID whether the profile gate applies, using a fixed lookup map.
 */
package com.seldaro.core.feature.userplatformprofile.flags

object ProfileGateFlags {
    private val enabled = mapOf(
        // 🔥 enable THIS app ONLY
        "com.seldaro.mandee-business" to true
    )

    fun isEnabled(appId: String): Boolean {
        // Any ID not in the map yields false.
        return enabled[appId] ?: false
    }
}
