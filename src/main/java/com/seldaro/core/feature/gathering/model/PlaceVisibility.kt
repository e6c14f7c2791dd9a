/*
 * Lists venue visibility levels and maps an exact constant name back to one.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/** Who can see the venue/address. */
@Serializable
enum class PlaceVisibility {
    PUBLIC, GUESTS_ONLY, CONFIRMED_ONLY;

    companion object {
        /**
         * Case-sensitive match; unknown names yield null rather than throwing.
         */
        fun fromWire(v: String) = entries.firstOrNull { it.name == v }
    }
}
