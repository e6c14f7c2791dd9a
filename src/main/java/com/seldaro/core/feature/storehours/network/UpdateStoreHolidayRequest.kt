/*
 * Serializable request body that names a store holiday by id; every other field is optional and
 * defaults to null.
 */
package com.seldaro.core.feature.storehours.network

import com.seldaro.core.feature.storehours.model.DaySchedule
import kotlinx.serialization.Serializable

/**
 * Fields left at their null default are left out of the encoded JSON unless the Json instance
 * enables encodeDefaults.
 */
@Serializable
data class UpdateStoreHolidayRequest(
    val id: String,
    val name: String? = null,
    val date: String? = null,
    val isClosed: Boolean? = null,
    val specialHours: DaySchedule? = null,
    val isRecurring: Boolean? = null,
    val type: String? = null
)
