package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Performance métricas por categoría
 */
@Serializable
data class CategoryPerformance(
    val categoryId: String = "",
    val categoryName: String = "",
    
    // Stock
    val totalSold: Long = 0L,
    val totalStock: Long = 0L,
    val turnoverRate: Double = 0.0, // Rotación
    
    // Financiero
    @Serializable(with = MoneySerializer::class)
    val revenue: Money = Money.ZERO, // Precio de venta total
    
    @Serializable(with = MoneySerializer::class)
    val costOfGoodsSold: Money = Money.ZERO,
    
    @Serializable(with = MoneySerializer::class)
    val grossProfit: Money = Money.ZERO,
    
    val productCount: Int = 0,
    val averageMargin: Double = 0.0,
    
    // Stock valor
    val stockValue: Double = 0.0
)
