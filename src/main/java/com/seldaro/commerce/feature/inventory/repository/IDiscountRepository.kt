/*
 * Read-only view of discount state, exposing the discount list and the selected banner discount.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.discount.model.Discount
import kotlinx.coroutines.flow.StateFlow

interface IDiscountRepository {
    val allDiscounts: StateFlow<List<Discount>>
    val selectedBannerDiscount: StateFlow<Discount?>
}
