/*
 * Lists the reasons a training run can end early, each with the same string as its serialized
 * name.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why a run ended early, if it did. */
@Serializable
enum class StopReason(val wire: String) {
    @SerialName("user") USER("user"),
    @SerialName("stalled") STALLED("stalled"),
    @SerialName("owner_shutdown") OWNER_SHUTDOWN("owner_shutdown");
    /**
     * Needs an exact, case-sensitive match on the wire string; null or unknown input returns null
     * instead of throwing.
     */
    companion object { fun fromWire(value: String?): StopReason? = entries.firstOrNull { it.wire == value } }
}
