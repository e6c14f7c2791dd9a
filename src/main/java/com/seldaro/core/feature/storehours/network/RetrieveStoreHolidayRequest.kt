package com.seldaro.core.feature.storehours.network

import kotlinx.serialization.Serializable

// =============================== Request Models ================================

@Serializable
data class RetrieveStoreHolidayRequest(
    val businessId: String,
    val storeId: String = ""
)
