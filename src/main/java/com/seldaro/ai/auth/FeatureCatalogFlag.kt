package com.seldaro.ai.auth

import kotlinx.serialization.Serializable

/**
 * Remote feature-catalog flag with optional per-business overrides.
 */
@Serializable
data class FeatureCatalogFlag(
    val key: String = "",
    val enabled: Boolean = false,
    /** Optional per-business enablement map; absent key → fall back to [enabled]. */
    val tenantOverrides: Map<String, Boolean> = emptyMap(),
) {
    /** True when the feature is on for [businessId] (override first, else base flag). */
    fun isEnabledFor(businessId: String): Boolean {
        // A blank id skips the map, so an override stored under a blank key is never used.
        if (businessId.isBlank()) return enabled
        // An explicit false override turns the feature off even when the base flag is on.
        return tenantOverrides[businessId] ?: enabled
    }
}
