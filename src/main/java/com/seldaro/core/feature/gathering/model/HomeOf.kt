package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/**
 * Stored by entry name; after a rename, older stored names make fromWire return null.
 */
@Serializable
enum class HomeOf {
    /** Bride's home. */
    BRIDE,
    /** Groom's home. */
    GROOM,
    /** Couple's shared home. */
    COUPLE,
    /** Family-owned. */
    FAMILY,
    OTHER,
    /** The host's home or venue. */
    HOST,
    /** The honoree's chosen venue. */
    HONOREE,
    ;
    companion object {
        /** Matches by enum name; returns null for unknown values. */
        fun fromWire(v: String): HomeOf? = entries.firstOrNull { it.name == v }
    }
}
