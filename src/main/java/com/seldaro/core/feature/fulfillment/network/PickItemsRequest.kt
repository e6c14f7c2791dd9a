package com.seldaro.core.feature.fulfillment.network

import com.seldaro.core.feature.fulfillment.model.FulfillmentItem
import kotlinx.serialization.Serializable

/**
 * Picked items of one fulfillment, each carrying its pickedQuantity.
 */
@Serializable
data class PickItemsRequest(
    val id: String = "",
    val items: List<FulfillmentItem> = emptyList(),
)
