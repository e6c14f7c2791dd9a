/*
 * Serializable request pairing a user ID with a last sync date; both are required.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchEmployeeRequest(
    val userId:String,
    val lastSyncDate:String,
)
