package com.seldaro.core.feature.delivery.model

import kotlinx.serialization.Serializable

/**
 * Model for tracking delivery milestone events.
 */
@Serializable
data class DeliveryEvent(
    val status: String = "",
    val description: String = "",
    val location: String = "",
    val timestamp: String = "",
    val isCurrent: Boolean = false
)
