package com.seldaro.core.feature.favorite.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.uniqueId
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Favorite item model.
 */
@Serializable
data class Favorite(
    override var id: String = uniqueId(),
    val userId: String = "",
    val productId: String = "",
    val businessId: String = "",
    val productName: String = "",
    val productImage: String = "",
    @Serializable(with = MoneySerializer::class) val productPrice: Money = Money.ZERO,
    val addedAt: String = "",
) : BaseDataClass()
