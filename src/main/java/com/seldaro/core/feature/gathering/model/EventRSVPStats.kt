/*
 * Per-event RSVP tallies, serializable, with every field defaulting to an empty string or zero.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/**
 * Because each field has a default, decoding still succeeds when that field is absent from the
 * input.
 */
@Serializable
data class EventRSVPStats(
    val eventId: String = "",
    val eventName: String = "",
    val yes: Int = 0,
    val no: Int = 0,
    val maybe: Int = 0,
    val pending: Int = 0,
    val total: Int = 0,
)
