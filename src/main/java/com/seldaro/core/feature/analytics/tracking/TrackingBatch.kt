package com.seldaro.core.feature.analytics.tracking

import kotlinx.serialization.Serializable

/** A batch of tracking events. */
@Serializable
data class TrackingBatch(val events: List<TrackingEvent> = emptyList())
