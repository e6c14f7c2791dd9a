/*
 * Resume actions, each serialized under the same string that its wire property holds.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ResumeAction(val wire: String) {
    @SerialName("resume") RESUME("resume"),
    @SerialName("retry_export") RETRY_EXPORT("retry_export"),
    @SerialName("retry_registration") RETRY_REGISTRATION("retry_registration");

    companion object {
        /**
         * Matches wire exactly and case-sensitively; null or unknown input returns null instead of
         * throwing.
         */
        fun fromWire(value: String?): ResumeAction? =
            entries.firstOrNull { it.wire == value }
    }
}
