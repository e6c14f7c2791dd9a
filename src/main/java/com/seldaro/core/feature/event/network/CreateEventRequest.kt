/*
 * Serializable request body for creating an event, built with kotlinx.serialization; every field
 * is a plain string that defaults to empty, so decoding accepts input with keys left out.
 */
package com.seldaro.core.feature.event.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateEventRequest(
    val title: String = "",
    val description: String = "",
    val dateTime: String = "",
    val endDateTime: String = "",
    val timezone: String = "",
    val location: String = "",
    val meetingType: String = "",
    val meetingLink: String = "",
    val guests: String = "",
)
