/*
 * Serializable brand fields, each defaulting to an empty string, so decoding tolerates missing
 * keys.
 */
package com.seldaro.core.feature.inventory.brand.network

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateBrandRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)
