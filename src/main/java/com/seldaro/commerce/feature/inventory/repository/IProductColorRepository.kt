/*
 * Read-only view of product color state: the full color list and the selected banner color.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.color.model.ProductColor
import kotlinx.coroutines.flow.StateFlow

interface IProductColorRepository {
    val allProductColor: StateFlow<List<ProductColor>>
    val selectedBannerProductColor: StateFlow<ProductColor?>
}
