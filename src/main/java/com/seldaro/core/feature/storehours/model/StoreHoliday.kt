package com.seldaro.core.feature.storehours.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Holiday / special schedule exception for a store.
 */
@Serializable
data class StoreHoliday(
    val businessId: String = "",
    val storeId: String = "",
    val name: String = "",
    val date: String = "",
    val isClosed: Boolean = true,
    val specialHours: DaySchedule? = null,
    val isRecurring: Boolean = false,
    val type: String = "HOLIDAY"
) : BaseDataClass()
