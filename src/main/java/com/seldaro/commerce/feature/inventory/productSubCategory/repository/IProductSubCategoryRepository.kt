/*
 * Declares the sub-category state contract: observers get read-only StateFlows, and only the
 * selected and edit sub-categories can be set through this interface.
 */
package com.seldaro.commerce.feature.inventory.productSubCategory.repository

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import kotlinx.coroutines.flow.StateFlow

interface IProductSubCategoryRepository{
    fun setSelectedSubCategory(value: ProductSubCategory)
    fun setEditSubCategory(value: ProductSubCategory)
    val allSubCategory: StateFlow<List<ProductSubCategory>>
    val allSubCategoryForCategory: StateFlow<List<ProductSubCategory>>
    val selectedBannerSubCategory: StateFlow<ProductSubCategory?>
    val editSubCategory: StateFlow<ProductSubCategory?>
}
