package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The status a trainer's done line reports. */
@Serializable
enum class DoneStatus(val wire: String) {
    @SerialName("succeeded") SUCCEEDED("succeeded"),
    @SerialName("failed") FAILED("failed"),
    @SerialName("cancelled") CANCELLED("cancelled");

    companion object {
        /** Returns the case whose wire name equals [value], or null if none does. */
        fun fromWire(value: String?): DoneStatus? = entries.firstOrNull { it.wire == value }
    }
}
