/*
 * Serializable record of one product line in a fulfillment, tracking its quantity, picked and
 * packed counts, and a completion flag.
 */
package com.seldaro.core.feature.fulfillment.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input with missing fields still works.
 */
@Serializable
data class FulfillmentItem(
    val fulfillmentId: String = "",
    val productId: String = "",
    val productName: String = "",
    val quantity: Int = 0,
    val pickedQuantity: Int = 0,
    val packedQuantity: Int = 0,
    val isComplete: Boolean = false
) : BaseDataClass()
