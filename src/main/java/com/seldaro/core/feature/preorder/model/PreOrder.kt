/*
 * Models a customer's pre-order of a store product as one serializable record, with the deposit
 * encoded through MoneySerializer. Its companion factory builds a fresh order from the caller's
 * identifiers, quantity and expected date.
 */
package com.seldaro.core.feature.preorder.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding fills absent fields: quantity 1, status
 * PENDING, deposit Money.ZERO, isDeleted 0.
 */
@Serializable
data class PreOrder(
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val customerId: String = "",
    val quantity: Int = 1,
    val status: PreOrderStatus = PreOrderStatus.PENDING,
    val expectedDate: String = "",
    @Serializable(with = MoneySerializer::class)
    val depositAmount: Money = Money.ZERO,
    val depositPaid: Boolean = false,
    val productName: String = "",
    val customerName: String = "",
    val customerEmail: String = "",
    val notes: String = "",
    val fulfilledDate: String = "",
    val cancellationReason: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass() {
    companion object {
        /**
         * Unlike the constructor, quantity has no default here. customerEmail, depositPaid,
         * status, fulfilledDate and cancellationReason are left at their constructor defaults.
         */
        fun create(
            businessId: String,
            storeId: String,
            productId: String,
            customerId: String,
            quantity: Int,
            expectedDate: String,
            depositAmount: Money = Money.ZERO,
            productName: String = "",
            customerName: String = "",
            notes: String = "",
        ): PreOrder = PreOrder(
            businessId = businessId,
            storeId = storeId,
            productId = productId,
            customerId = customerId,
            quantity = quantity,
            expectedDate = expectedDate,
            depositAmount = depositAmount,
            productName = productName,
            customerName = customerName,
            notes = notes,
        )
    }
}
