/*
 * Holds the decoded reply to a restock-alert update, which carries at most one alert.
 */
package com.seldaro.core.feature.inventory.restock.network

import com.seldaro.core.feature.inventory.restock.model.RestockAlert
import kotlinx.serialization.Serializable

/**
 * A missing payload key decodes to null rather than raising an error.
 */
@Serializable
data class UpdateRestockAlertResponse(
    val status: String = "",
    val message: String = "",
    val payload: RestockAlert? = null
)
