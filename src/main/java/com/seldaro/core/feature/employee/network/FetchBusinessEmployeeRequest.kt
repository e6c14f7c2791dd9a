/*
 * Serializable request with business ID and last sync date; storeId is optional, defaulting empty.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class FetchBusinessEmployeeRequest(
    val businessId:String,
    val storeId:String="",
    val lastSyncDate:String,
)
