/*
 * Serializable request naming the business, and optionally the store, whose special hours to
 * fetch.
 */
package com.seldaro.core.feature.storehours.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSpecialHoursRequest(
    val businessId: String,
    val storeId: String = ""
)
