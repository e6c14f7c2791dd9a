/*
 * Defines the RSVP response states and the lowercase names that kotlinx serialization writes and
 * reads for each one.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
enum class RSVPStatus {
    @SerialName("pending") PENDING,
    /**
     * Serialized as "confirmed" rather than "yes".
     */
    @SerialName("confirmed") YES,
    // Also accepts "no" and "not_going" when decoding.
    @SerialName("declined")
    @JsonNames("no", "not_going")
    NO,
    @SerialName("maybe") MAYBE,
}
