package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a stop is performed: `checkpoint` or `now`.
 */
@Serializable
enum class StopMode(val wire: String) {
    @SerialName("checkpoint") CHECKPOINT("checkpoint"),
    @SerialName("now") NOW("now");

    companion object {
        /**
         * Null, an unknown string or different letter case yields null, never a default mode.
         */
        fun fromWire(value: String?): StopMode? = entries.firstOrNull { it.wire == value }
    }
}
