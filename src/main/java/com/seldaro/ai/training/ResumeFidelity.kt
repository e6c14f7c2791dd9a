/*
 * Resume fidelity levels whose SerialName and wire strings are identical, so JSON serialization
 * and fromWire agree.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ResumeFidelity(val wire: String) {
    @SerialName("exact") EXACT("exact"),
    @SerialName("warm_start") WARM_START("warm_start"),
    @SerialName("weights_only") WEIGHTS_ONLY("weights_only");

    companion object {
        /**
         * Scans entries in order; null or an unmatched string such as "Exact" returns null.
         */
        fun fromWire(value: String?): ResumeFidelity? =
            entries.firstOrNull { it.wire == value }
    }
}
