/*
 * Serializable body naming the customer group to delete by id and businessId.
 */
package com.seldaro.commerce.feature.pricing.customergroup.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteCustomerGroupRequest(
    val id: String,
    val businessId: String,
)
