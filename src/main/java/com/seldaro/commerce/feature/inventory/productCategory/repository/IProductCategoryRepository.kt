/*
 * Exposes product category screen state as read-only StateFlows: the full category list, the
 * banner selection, the category being edited, and products.
 */
package com.seldaro.commerce.feature.inventory.productCategory.repository

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.productCategory.model.ProductCategory
import kotlinx.coroutines.flow.StateFlow

interface IProductCategoryRepository {
    val allCategory: StateFlow<List<ProductCategory>>
    val selectedBannerCategory: StateFlow<ProductCategory?>
    val editCategory: StateFlow<ProductCategory?>
    val products: StateFlow<List<Product>>
}
