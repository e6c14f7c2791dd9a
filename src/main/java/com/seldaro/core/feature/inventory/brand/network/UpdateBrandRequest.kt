/*
 * Serializable body for updating a brand; every field defaults to an empty string, so decoding
 * tolerates missing keys.
 */
package com.seldaro.core.feature.inventory.brand.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBrandRequest(
    val name:String="",
    val id:String="",
    val description:String="",
    val businessId:String="",
    val storeId:String="",
    val userId:String="",
)
