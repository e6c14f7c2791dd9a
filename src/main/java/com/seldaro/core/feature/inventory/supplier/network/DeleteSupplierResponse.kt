/*
 * Serializable delete reply with status and message but, unlike the create reply, no payload.
 */
package com.seldaro.core.feature.inventory.supplier.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteSupplierResponse(
    val status: String = "",
    val message: String = ""
)
