/*
 * Serializable request holding business and store ids, each empty when absent from decoded input.
 */
package com.seldaro.core.feature.bundle.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductBundleRequest(
    val businessId: String = "",
    val storeId: String = ""
)
