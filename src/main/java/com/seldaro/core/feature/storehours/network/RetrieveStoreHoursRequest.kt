/*
 * Serializable business and store ids; callers may omit storeId, which then defaults to an empty
 * string.
 */
package com.seldaro.core.feature.storehours.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStoreHoursRequest(
    val businessId: String,
    val storeId: String = ""
)
