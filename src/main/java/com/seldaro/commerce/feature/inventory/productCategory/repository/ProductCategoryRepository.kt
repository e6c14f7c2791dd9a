/*
 * Holds product category state in memory as four MutableStateFlows published read-only through the
 * interface, so collectors always see the latest value. Writes go through the internal emit
 * functions, which only code in the same module can call, while clear resets every flow and the
 * plain navigation field in one pass. A StateFlow skips an emission equal to its current value, so
 * emitting an equal list or category does not notify collectors.
 */
package com.seldaro.commerce.feature.inventory.productCategory.repository

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.productCategory.model.ProductCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductCategoryRepository : IProductCategoryRepository {

    private val _categoryLiveData = MutableStateFlow<List<ProductCategory>>(mutableListOf())
    private val _selectedBannerCategoryState = MutableStateFlow<ProductCategory?>(null)
    private val _editCategoryState = MutableStateFlow<ProductCategory?>(null)
    private val _productsMutableState = MutableStateFlow<List<Product>>(mutableListOf())

    override val products: StateFlow<List<Product>> = _productsMutableState
    override val allCategory: StateFlow<List<ProductCategory>> get() = _categoryLiveData
    override val selectedBannerCategory: StateFlow<ProductCategory?> get() = _selectedBannerCategoryState
    override val editCategory: StateFlow<ProductCategory?> get() = _editCategoryState

    /**
     * Plain var, not a flow, so changing it notifies no collector; only clear resets it here.
     */
    internal var selectedBannerCategoryForNavigation: ProductCategory? = null

    internal suspend fun emitCategoryLiveData(value: List<ProductCategory>) {
        _categoryLiveData.emit(value)
    }

    internal suspend fun emitSelectedBannerCategoryState(value: ProductCategory?) {
        _selectedBannerCategoryState.emit(value)
    }

    internal suspend fun emitEditCategoryState(value: ProductCategory?) {
        _editCategoryState.emit(value)
    }

    internal suspend fun emitProductsMutableState(value: List<Product>) {
        _productsMutableState.emit(value)
    }

    /**
     * Assigns value directly instead of emitting, so it can run outside a coroutine; for a
     * MutableStateFlow both have the same effect.
     */
    fun clear() {
        _categoryLiveData.value = emptyList()
        _selectedBannerCategoryState.value = null
        _editCategoryState.value = null
        selectedBannerCategoryForNavigation = null
        _productsMutableState.value = emptyList()
    }
}
