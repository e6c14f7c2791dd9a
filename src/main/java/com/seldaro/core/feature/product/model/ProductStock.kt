package com.seldaro.core.feature.product.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * invoiceId defaults to the current epoch milliseconds, so a record decoded without that field
 * gets the time of decoding, not creation.
 */
@Serializable
data class ProductStock(
	val userId: String = "",    // user id
	val businessId: String = "",    // businesses id
	val storeId: String = "",    // store id
	val productId: String = "",		// product id
	val actionId: String = "",      // it is related with the action
	val inventoryId: String = "",   // inventory id
	val invoiceId : Long = Clock.System.now().toEpochMilliseconds(),
	val increasequantity: Int = 0,  // This is increase product quantity
	val decreasequantity: Int = 0,  // This is decrease product quantity
	val totalquantity: Int = 0,     // This is total product quantity
	val comment: String = ""
):BaseDataClass()
