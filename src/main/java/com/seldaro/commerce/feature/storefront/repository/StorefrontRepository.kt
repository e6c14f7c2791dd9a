/*
 * Keeps storefront screen state in eight MutableStateFlows, each published read-only through a
 * StateFlow getter that returns the same backing flow. Values come in through the suspending
 * internal emit functions, the two synchronous selection setters, or clear, which puts every flow
 * back to its initial empty list, null or false. Because StateFlow holds only the latest value and
 * skips values equal to the current one, collectors see the newest state rather than every write.
 */
package com.seldaro.commerce.feature.storefront.repository

import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.feature.storefront.model.StoreListItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository holding storefront state as observable flows.
 */
class StorefrontRepository {

    // ── Navigation State ──────────────────────────────────────

    private val _stores = MutableStateFlow<List<StoreListItem>>(emptyList())
    /**
     * The flow is upcast rather than copied, so a collector started at any time gets the current
     * list and every later replacement.
     */
    val stores: StateFlow<List<StoreListItem>> get() = _stores
    private val _selectedStore = MutableStateFlow<StoreListItem?>(null)
    val selectedStore: StateFlow<StoreListItem?> get() = _selectedStore
    private val _products = MutableStateFlow<List<ProductListItem>>(emptyList())
    val products: StateFlow<List<ProductListItem>> get() = _products
    private val _selectedProduct = MutableStateFlow<ProductListItem?>(null)
    val selectedProduct: StateFlow<ProductListItem?> get() = _selectedProduct

    private val _categories = MutableStateFlow<List<CategoryItem>>(emptyList())
    val categories: StateFlow<List<CategoryItem>> get() = _categories
    private val _searchResults = MutableStateFlow<List<ProductListItem>>(emptyList())
    val searchResults: StateFlow<List<ProductListItem>> get() = _searchResults
    private val _featured = MutableStateFlow<FeaturedContent?>(null)
    val featured: StateFlow<FeaturedContent?> get() = _featured
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading

    /**
     * On a MutableStateFlow, emit only sets the value and never actually suspends, so these behave
     * like the synchronous setters. Each one replaces the whole value; lists are never merged.
     */
    internal suspend fun emitStores(value: List<StoreListItem>) { _stores.emit(value) }
    internal suspend fun emitSelectedStore(value: StoreListItem?) { _selectedStore.emit(value) }
    internal suspend fun emitProducts(value: List<ProductListItem>) { _products.emit(value) }
    internal suspend fun emitSelectedProduct(value: ProductListItem?) { _selectedProduct.emit(value) }
    internal suspend fun emitCategories(value: List<CategoryItem>) { _categories.emit(value) }
    internal suspend fun emitSearchResults(value: List<ProductListItem>) { _searchResults.emit(value) }
    internal suspend fun emitFeatured(value: FeaturedContent?) { _featured.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) { _isLoading.emit(value) }

    /**
     * Stores the value before returning, so back-to-back calls land in call order.
     */
    fun setSelectedStore(value: StoreListItem?) { _selectedStore.value = value }
    fun setSelectedProduct(value: ProductListItem?) { _selectedProduct.value = value }

    /**
     * Writes synchronously, so it resets whatever a setter stored just before.
     */
    fun clear() {
        // Each flow is reset in its own assignment, so a collector watching several flows can
        // briefly see some already cleared and others still holding old values.
        _stores.value = emptyList()
        _selectedStore.value = null
        _products.value = emptyList()
        _selectedProduct.value = null
        _categories.value = emptyList()
        _searchResults.value = emptyList()
        _featured.value = null
        _isLoading.value = false
    }
}
