/*
 * Holds one product's sales-velocity figures for a store within a business as a
 * kotlinx-serializable data record with no logic of its own.
 */
package com.seldaro.core.feature.inventory.velocity.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still works when fields are missing, and a bare record
 * reads as DEAD velocity, ABC class C, over 90 days. totalRevenue is encoded through
 * MoneySerializer. The unit and period fields are stored separately from the averages and stock
 * counts above them, and nothing here derives one set from the other.
 */
@Serializable
data class InventoryVelocity(
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val productName: String = "",
    val totalQuantitySold: Long = 0,
    @Serializable(with = MoneySerializer::class)
    val totalRevenue: Money = Money.ZERO,
    val avgDailySales: Double = 0.0,
    val avgWeeklySales: Double = 0.0,
    val avgMonthlySales: Double = 0.0,
    val currentStock: Long = 0,
    val daysOfStockRemaining: Double = 0.0,
    val velocityClass: String = "DEAD",
    val abcClass: String = "C",
    val analysisPeriodDays: Int = 90,

    val unitsSold: Long = 0L,
    val unitsReceived: Long = 0L,
    val sellThroughRate: Double = 0.0,
    val averageDailySales: Double = 0.0,
    val daysOfSupply: Int = 0,
    val turnoverRate: Double = 0.0,
    val periodStart: Long = 0L,
    val periodEnd: Long = 0L
) : BaseDataClass()
