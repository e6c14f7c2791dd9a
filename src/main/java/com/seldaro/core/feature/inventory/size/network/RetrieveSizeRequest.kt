/*
 * Kotlinx-serializable request carrying one businessId string, which defaults to empty when
 * omitted.
 */
package com.seldaro.core.feature.inventory.size.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSizeRequest(
    val businessId: String = ""
)
