/*
 * Keeps product prices in one StateFlow list, merging inserts and updates by id so addOrUpdate and
 * addAll never add a second entry for an id already present. Each of those writes copies the
 * current list, edits the copy and assigns it back, so collectors receive a new list instance. The
 * instance is resolved from Koin, both by shared() and by ProductPriceViewModel.
 */
package com.seldaro.commerce.feature.inventory.productPrice.repository

import com.seldaro.core.feature.product.model.ProductPrice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/**
 * Local in-memory repository for product prices.
 * Single source of truth: ProductPriceViewModel reads from here.
 */
class ProductPriceRepository {

    private val _allPricesState = MutableStateFlow<List<ProductPrice>>(emptyList())
    val allPrices: StateFlow<List<ProductPrice>> get() = _allPricesState

    internal suspend fun emitAllPricesState(value: List<ProductPrice>) {
        _allPricesState.emit(value)
    }

    fun findById(id: String): ProductPrice? {
        // An empty id never matches, even if a stored price has an empty id.
        if (id.isEmpty()) return null
        return _allPricesState.value.find { it.id == id }
    }

    fun addOrUpdate(price: ProductPrice) {
        val current = _allPricesState.value.toMutableList()
        // Example: for list [a, b], a new b replaces index 1 giving [a, b'], while a new c is
        // appended giving [a, b, c].
        val idx = current.indexOfFirst { it.id == price.id }
        if (idx >= 0) {
            current[idx] = price
        } else {
            current.add(price)
        }
        _allPricesState.value = current
    }

    fun clear() {
        _allPricesState.value = emptyList()
    }

    /** Appends items; overwrites existing ids. */
    fun addAll(prices: List<ProductPrice>) {
        val current = _allPricesState.value.toMutableList()
        prices.forEach { price ->
            val idx = current.indexOfFirst { it.id == price.id }
            // Lookups run against the growing copy, so if prices holds the same id twice, the
            // later one replaces the earlier.
            if (idx >= 0) current[idx] = price else current.add(price)
        }
        _allPricesState.value = current
    }

    companion object {
        fun shared(): ProductPriceRepository = KoinPlatform.getKoin().get<ProductPriceRepository>()
    }
}
