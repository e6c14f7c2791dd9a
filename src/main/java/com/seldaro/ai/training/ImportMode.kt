package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dataset import mode, serialized by its [wire] name.
 * [COPY] and [REFERENCE] map to "copy" and "reference".
 */
@Serializable
enum class ImportMode(val wire: String) {
    @SerialName("copy")
    COPY("copy"),

    @SerialName("reference")
    REFERENCE("reference");

    companion object {
        /**
         * Exact, case-sensitive match; returns null for a null or unknown value instead of
         * throwing.
         */
        fun fromWire(value: String?): ImportMode? = entries.firstOrNull { it.wire == value }
    }
}
