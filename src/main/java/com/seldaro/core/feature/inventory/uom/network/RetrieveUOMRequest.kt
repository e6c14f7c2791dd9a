/*
 * Serializable business and store ids; each one defaults to empty when absent.
 */
package com.seldaro.core.feature.inventory.uom.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveUOMRequest(
    val businessId: String = "",
    val storeId: String = ""
)
