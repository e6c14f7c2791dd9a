/*
 * Serializable JSON body naming the price schedule to delete and the product it belongs to.
 */
package com.seldaro.commerce.feature.pricing.schedule.network

import kotlinx.serialization.Serializable

@Serializable
data class DeletePriceScheduleRequest(
    val id: String,
    val productId: String,
)
