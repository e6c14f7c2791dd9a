/*
 * Serializable delete request carrying only the supplier id, empty when unset.
 */
package com.seldaro.core.feature.inventory.supplier.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteSupplierRequest(
    val id: String = ""
)
