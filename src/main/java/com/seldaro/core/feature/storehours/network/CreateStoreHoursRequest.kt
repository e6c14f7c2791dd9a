/*
 * Serializable request body for creating a store's weekly hours; timezone defaults to
 * Asia/Kolkata, with an empty schedule and is24Hours false unless set.
 */
package com.seldaro.core.feature.storehours.network

import com.seldaro.core.feature.storehours.model.DaySchedule
import kotlinx.serialization.Serializable

@Serializable
data class CreateStoreHoursRequest(
    val businessId: String,
    val storeId: String,
    val timezone: String = "Asia/Kolkata",
    val schedule: List<DaySchedule> = emptyList(),
    val is24Hours: Boolean = false,
)
