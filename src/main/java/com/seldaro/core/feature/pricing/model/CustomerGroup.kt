package com.seldaro.core.feature.pricing.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Kundgrupp för prissättning, med grupprabatt och valfri koppling till en prisbok.
 */
@Serializable
data class CustomerGroup(
    val businessId: String = "",
    val name: String = "",
    val description: String = "",
    val discountPercent: Double = 0.0,
    val priceBookId: String = "",  // valfri koppling till pricebook
    val isDefault: Boolean = false,
    val memberCount: Int = 0,
    val isActive: Boolean = true,
) : BaseDataClass()
