/*
 * A serializable record that ties a barcode string to user, business, store, product, inventory
 * and invoice IDs, with deletion kept as an Int flag.
 */
package com.seldaro.core.feature.inventory.barCode.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable
import kotlin.time.Clock

/**
 * Without an explicit barcodeId, the ID is the creation time in epoch milliseconds, so two
 * instances made in the same millisecond get the same ID.
 */
@Serializable
data class BarCode(
    val barcodeId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String="",
    val businessId: String= "",
    val storeId: String= "",
    val productId: String= "",
    val inventoryId:String="",
    val barCode: String = "",
    val invoiceId: String = "",
    val isDeleted: Int = 0
) : BaseDataClass()
