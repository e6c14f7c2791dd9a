/*
 * Holds a named date range with its own day schedules for one store, serializable with
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.storehours.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding skip absent fields, and new entries start active.
 */
@Serializable
data class SpecialHours(
    val businessId: String = "",
    val storeId: String = "",
    val name: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val schedule: List<DaySchedule> = emptyList(),
    val isActive: Boolean = true,
) : BaseDataClass()
