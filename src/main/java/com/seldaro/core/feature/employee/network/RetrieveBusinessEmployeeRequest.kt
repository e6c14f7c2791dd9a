/*
 * Serializable employee-retrieval request in which businessId and lastSyncDate must be given,
 * while storeId defaults to an empty string.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBusinessEmployeeRequest(
    val businessId: String,
    val storeId: String = "",
    val lastSyncDate: String
)
