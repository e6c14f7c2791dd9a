/*
 * Serializable purchase-order record carrying supplier, store, status, money total, dates and item
 * counts. Every field has a default, so kotlinx.serialization can decode payloads that omit
 * fields.
 */
package com.seldaro.core.feature.inventory.purchaseorder.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Dates are stored both as String fields and as Long fields; unset ones stay "" or 0L.
 */
@Serializable
data class PurchaseOrder(
    val businessId: String = "",
    val supplierId: String = "",
    val poNumber: String = "",
    val status: String = STATUS_DRAFT,
    val notes: String = "",
    @Serializable(with = MoneySerializer::class)
    val totalAmount: Money = Money.ZERO,
    val sentAt: String = "",
    val expectedDeliveryDate: String = "",
    val receivedAt: String = "",
    val cancelledAt: String = "",
    val cancelReason: String = "",
    val storeId: String = "",
    val supplierName: String = "",
    val orderDate: Long = 0L,
    val expectedDate: Long = 0L,
    val receivedDate: Long = 0L,
    val totalItems: Int = 0,
    val itemsReceived: Int = 0,
    val currencyCode: String = "INR",
) : BaseDataClass() {
    /**
     * Because status is a plain String, these constants are its known values, and a new order
     * starts as DRAFT.
     */
    companion object {
        const val STATUS_DRAFT = "DRAFT"
        const val STATUS_SENT = "SENT"
        const val STATUS_PARTIALLY_RECEIVED = "PARTIALLY_RECEIVED"
        const val STATUS_RECEIVED = "RECEIVED"
        const val STATUS_CANCELLED = "CANCELLED"
    }
}
