/*
 * Models the reply to a supplier update, and the defaults let missing JSON keys decode as empty
 * strings or null.
 */
package com.seldaro.core.feature.inventory.supplier.network

import com.seldaro.core.feature.inventory.supplier.model.Supplier
import kotlinx.serialization.Serializable

@Serializable
data class UpdateSupplierResponse(
    val status: String = "",
    val message: String = "",
    val payload: Supplier? = null,
)
