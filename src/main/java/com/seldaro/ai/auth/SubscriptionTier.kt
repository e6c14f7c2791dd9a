package com.seldaro.ai.auth

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionTier {
    FREE, PRO, TEAM;

    val displayName: String get() = when (this) {
        FREE -> "Free"
        PRO -> "Pro"
        TEAM -> "Team"
    }

    companion object {
        /**
         * Map an arbitrary wire value to a tier.
         *
         * Normalizes to uppercase and accepts the enum name (`"TEAM"`) and the
         * canonical display label (`"Team"`). Returns `null` for values we don't
         * recognize.
         */
        fun fromWire(raw: String?): SubscriptionTier? {
            // Null, empty or whitespace-only input returns null.
            if (raw.isNullOrBlank()) return null
            // uppercase() is locale-invariant, so matching does not depend on the device language.
            val normalized = raw.trim().uppercase()
            // " team " matches TEAM through the trimmed, uppercased name check.
            return entries.firstOrNull { tier ->
                tier.name == normalized || tier.displayName.equals(raw, ignoreCase = true)
            }
        }
    }
}
