/*
 * Serializable request carrying the business and store identifiers used to look up brands.
 */
package com.seldaro.core.feature.inventory.brand.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBrandRequest(
    val businessId : String = "",
    val storeId : String = ""
)
