/*
 * Serializable reply to a supplier lookup, carrying a status string, a message and the suppliers
 * found.
 */
package com.seldaro.core.feature.inventory.supplier.network

import com.seldaro.core.feature.inventory.supplier.model.Supplier
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSupplierResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Supplier> = emptyList()
)
