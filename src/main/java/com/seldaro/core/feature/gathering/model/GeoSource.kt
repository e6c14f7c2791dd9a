package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/**
 * Serialized by entry name, so renaming an entry changes the wire value.
 */
@Serializable
enum class GeoSource {
    NONE,
    MANUAL,
    PIN_CODE,
    MAP_LINK,
    DEVICE_GPS,
    ;
    companion object {
        /** Matches by enum name; returns null for unknown values. */
        fun fromWire(v: String): GeoSource? = entries.firstOrNull { it.name == v }
    }
}
