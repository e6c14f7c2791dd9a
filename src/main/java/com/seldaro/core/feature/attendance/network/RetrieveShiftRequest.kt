/*
 * Serializable shift query: only businessId is required, storeId defaults to empty text and
 * isActive to true.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveShiftRequest(
    val businessId: String,
    val storeId: String = "",
    val isActive: Boolean = true,
)
