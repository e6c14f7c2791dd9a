/*
 * Names a gathering and event; both ids are required, with no defaults.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class CheckInStatsRequest(val gatheringId: String, val eventId: String)
