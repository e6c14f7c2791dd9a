/*
 * Carries the fields needed to create a store holiday as a kotlinx-serializable request body.
 */
package com.seldaro.core.feature.storehours.network

import com.seldaro.core.feature.storehours.model.DaySchedule
import kotlinx.serialization.Serializable

/**
 * Defaults describe a one-off full-day closure with no special hours.
 */
@Serializable
data class CreateStoreHolidayRequest(
    val businessId: String,
    val storeId: String,
    val name: String,
    val date: String,
    val isClosed: Boolean = true,
    val specialHours: DaySchedule? = null,
    val isRecurring: Boolean = false,
    val type: String = "HOLIDAY"
)
