/*
 * Serializable response holding a status, a message and a list of Brand entries; any field missing
 * from decoded input takes its default, so an absent payload becomes an empty list.
 */
package com.seldaro.core.feature.inventory.brand.network

import com.seldaro.core.feature.inventory.brand.model.Brand
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBrandResponse(
    val status : String = "",
    val message : String = "",
    val payload : List<Brand> = emptyList()
)
