/*
 * A serializable purchase-order line item holding quantities, prices and receipt progress, with
 * Money fields encoded through MoneySerializer.
 */
package com.seldaro.core.feature.inventory.purchaseorder.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding a payload that omits keys gives empty strings, zeros
 * and Money.ZERO instead of failing.
 */
@Serializable
data class PurchaseOrderItem(
    val purchaseOrderId: String = "",
    val inventoryId: String = "",
    val productName: String = "",
    val quantity: Int = 0,
    @Serializable(with = MoneySerializer::class)
    val unitPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalPrice: Money = Money.ZERO,
    val quantityReceived: Int = 0,
    val isFullyReceived: Boolean = false,
    val notes: String = "",
    val productId: String = "",
    val quantityOrdered: Long = 0
) : BaseDataClass()
