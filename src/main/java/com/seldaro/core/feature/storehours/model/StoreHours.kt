package com.seldaro.core.feature.storehours.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Complete store hours schedule.
 */
@Serializable
data class StoreHours(
    val businessId: String = "",
    val storeId: String = "",

    val timezone: String = "Asia/Kolkata",               // IANA timezone (for store timing)

    val schedule: List<DaySchedule> = emptyList(),

    val is24Hours: Boolean = false,                       // quick toggle for 24/7 stores

    // temporary closure
    val isTemporarilyClosed: Boolean = false,
    val closedMessage: String = "",
) : BaseDataClass()
