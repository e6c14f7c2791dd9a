/*
 * Serializable barcode record tying a code to user, business, store, product and inventory ids.
 */
package com.seldaro.core.feature.product.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

@Serializable
data class ProductBarcode(
    val uniqueId: Long = Clock.System.now().toEpochMilliseconds(),

    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val inventoryId: String = "",
    val invoiceId: Long = Clock.System.now().toEpochMilliseconds(),

    val barCode: String = "",
    val isUsed: Int = 0,
    val isDeleted: Int = 0
): BaseDataClass()
