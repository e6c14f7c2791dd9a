package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Why a trainer job is parked. Each case carries its wire name, which is also its serial name.
 */
@Serializable
enum class ParkedReason(val wire: String) {
    @SerialName("auto_resume_disabled") AUTO_RESUME_DISABLED("auto_resume_disabled"),

    @SerialName("no_checkpoint") NO_CHECKPOINT("no_checkpoint"),

    @SerialName("auto_resume_exhausted") AUTO_RESUME_EXHAUSTED("auto_resume_exhausted"),

    @SerialName("repeated_resource_failure") REPEATED_RESOURCE_FAILURE("repeated_resource_failure"),
    ;

    companion object {
        /** Returns the case whose wire name equals [value], or null if none does. */
        fun fromWire(value: String?): ParkedReason? = entries.firstOrNull { it.wire == value }
    }
}
