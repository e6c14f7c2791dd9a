/*
 * Serializable request naming a business; user and feature-object IDs default to empty strings
 * when omitted.
 */
package com.seldaro.core.feature.address.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAddressRequest(
    val businessId: String,
    val userId: String = "",
    val featureObjectId: String = ""
)
