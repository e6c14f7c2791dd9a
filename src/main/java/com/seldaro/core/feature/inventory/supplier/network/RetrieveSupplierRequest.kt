/*
 * Serializable request that names one supplier by its business id and id; each field defaults to
 * an empty string.
 */
package com.seldaro.core.feature.inventory.supplier.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSupplierRequest(
    val businessId: String = "",
    val id: String = ""
)
