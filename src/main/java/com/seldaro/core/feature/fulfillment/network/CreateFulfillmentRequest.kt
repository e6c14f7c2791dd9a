/*
 * Serializable body for creating an order's fulfillment, carrying its items, shipping address,
 * assignee and notes.
 */
package com.seldaro.core.feature.fulfillment.network

import com.seldaro.core.feature.fulfillment.model.FulfillmentItem
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field, leaving it empty.
 */
@Serializable
data class CreateFulfillmentRequest(
    val orderId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val items: List<FulfillmentItem> = emptyList(),
    val shippingAddress: String = "",
    val assignedTo: String = "",
    val notes: String = ""
)
