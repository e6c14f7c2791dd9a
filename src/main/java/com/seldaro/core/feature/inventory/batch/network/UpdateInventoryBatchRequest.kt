package com.seldaro.core.feature.inventory.batch.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Request for updating an Inventory Batch.
 */
@Serializable
data class UpdateInventoryBatchRequest(
    // Batch to update
    val id: String = "",

    // Inventory reference
    val inventoryId: String = "",

    // Product reference
    val productId: String = "",

    // Batch details
    val batchNumber: String = "",
    val manufacturingDate: Long = 0L,
    val expiryDate: Long = 0L,
    val quantity: Long = 0L,

    // Pricing
    @Serializable(with = MoneySerializer::class)
    val costPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val sellingPrice: Money = Money.ZERO,

    // Supplier
    val supplierId: String = "",
    val supplierName: String = "",

    // Receipt
    val receivedDate: Long = 0L,

    // Status
    val status: String = "ACTIVE",

    // Additional info
    val notes: String = "",

    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
