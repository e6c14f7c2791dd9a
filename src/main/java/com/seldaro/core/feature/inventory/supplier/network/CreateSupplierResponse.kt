/*
 * Serializable create-supplier reply; missing JSON keys fall back to empty strings and a null
 * payload.
 */
package com.seldaro.core.feature.inventory.supplier.network

import com.seldaro.core.feature.inventory.supplier.model.Supplier
import kotlinx.serialization.Serializable

@Serializable
data class CreateSupplierResponse(
    val status: String = "",
    val message: String = "",
    val payload: Supplier? = null
)
