package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The lifecycle state of a trainer job. Each case carries its wire name, which is also its serial name. */
@Serializable
enum class JobState(val wire: String) {
    @SerialName("queued") QUEUED("queued"),
    @SerialName("starting") STARTING("starting"),
    @SerialName("running") RUNNING("running"),
    @SerialName("stopping") STOPPING("stopping"),
    @SerialName("finalizing") FINALIZING("finalizing"),
    @SerialName("succeeded") SUCCEEDED("succeeded"),
    @SerialName("failed") FAILED("failed"),
    @SerialName("cancelled") CANCELLED("cancelled"),
    @SerialName("interrupted") INTERRUPTED("interrupted");

    /** True for the states a job never leaves by itself. */
    val terminal: Boolean get() = this == SUCCEEDED || this == FAILED || this == CANCELLED

    companion object {
        /** Returns the case whose wire name equals [value], or null if none does. */
        fun fromWire(value: String?): JobState? = entries.firstOrNull { it.wire == value }
    }
}
