package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/** Kind of place where a gathering is held. */
@Serializable
enum class PlaceKind {
    UNSET, HOME, VENUE, MAP_PIN, ONLINE;

    companion object {
        /**
         * Matches the exact case-sensitive constant name; unknown input gives null, not UNSET.
         */
        fun fromWire(v: String) = entries.firstOrNull { it.name == v }
    }
}
