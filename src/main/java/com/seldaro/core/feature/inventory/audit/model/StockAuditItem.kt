/*
 * Holds one product's line in a stock audit as a serializable record, pairing expected and system
 * quantities with a physical count, its variance and who counted it.
 */
package com.seldaro.core.feature.inventory.audit.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding accepts missing keys; physicalQuantity starts at
 * -1 rather than zero, and varianceValue is encoded through MoneySerializer.
 */
@Serializable
data class StockAuditItem(
    val auditId: String = "",
    val inventoryId: String = "",
    val productName: String = "",
    val expectedQuantity: Long = 0L,
    val physicalQuantity: Long = -1L,
    val variance: Long = 0L,
    val isCounted: Boolean = false,
    val countedBy: String = "",
    val countedAt: String = "",
    val notes: String = "",

    val productId: String = "",
    val systemQuantity: Long = 0L,
    @Serializable(with = MoneySerializer::class) val varianceValue: Money = Money.ZERO,
    val varianceReason: String = "",

) : BaseDataClass()
