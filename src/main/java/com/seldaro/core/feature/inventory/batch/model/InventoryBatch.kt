/*
 * Holds one inventory batch record (quantity, batch dates, cost and selling prices, supplier and
 * status) as a kotlinx-serializable data class, with the two Money fields encoded through
 * MoneySerializer.
 */
package com.seldaro.core.feature.inventory.batch.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks a key decodes to an empty string, 0L,
 * Money.ZERO or the status "ACTIVE".
 */
@Serializable
data class InventoryBatch(
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
    val inventoryId: String = "",
    val productId: String = "",
    val batchNumber: String = "",
    val manufacturingDate: Long = 0L,
    val expiryDate: Long = 0L,
    val quantity: Long = 0L,
    @Serializable(with = MoneySerializer::class)
    val costPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val sellingPrice: Money = Money.ZERO,
    val supplierId: String = "",
    val supplierName: String = "",
    val receivedDate: Long = 0L,
    val status: String = "ACTIVE",
    val notes: String = ""
) : BaseDataClass()
