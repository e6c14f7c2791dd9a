/*
 * Declares the product UI state contract: each piece of state is exposed read-only as a StateFlow,
 * and changes go through plain setters or suspend emit methods. newProduct and editProduct can be
 * written either way. productFormIndex has only a setter. productStock has no writer in this
 * contract.
 */
package com.seldaro.commerce.feature.inventory.product.repository

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductBarcode
import com.seldaro.core.feature.product.model.ProductStock
import kotlinx.coroutines.flow.StateFlow

/**
 * Product Repository Interface
 *
 * Defines the contract for product state management,
 * holding form states, product lists, and stock/barcode data.
 */
interface IProductRepository {
    // StateFlow accessors
    val searchQuery: StateFlow<String>
    val newProduct: StateFlow<Product>
    val productFormIndex: StateFlow<Int>
    val editProduct: StateFlow<Product>
    /**
     * This list and products are two separate flows, each written through its own emit method.
     */
    val allProducts: StateFlow<List<Product>>
    val products: StateFlow<List<Product>>
    val selectedBannerProduct: StateFlow<Product>
    /**
     * Read-only here, because no setter or emit method writes stock.
     */
    val productStock: StateFlow<ArrayList<ProductStock>>
    val productBarcode: StateFlow<ArrayList<ProductBarcode>>

    fun setProductFormIndex(value: Int)
    /**
     * Takes a nullable Product, unlike emitEditProductState, which requires a value.
     */
    fun setEditProduct(value: Product?)
    fun setNewProduct(value: Product?)

    // Emit methods
    suspend fun emitSearchQueryState(value: String)
    suspend fun emitNewProductState(value: Product)
    suspend fun emitEditProductState(value: Product)
    suspend fun emitAllProductsState(value: List<Product>)
    suspend fun emitProductsState(value: List<Product>)
    suspend fun emitSelectedBannerProductState(value: Product)
    /**
     * This is the only writer for productBarcode, and it needs an ArrayList rather than any List.
     */
    suspend fun emitProductBarcodeLiveData(value: ArrayList<ProductBarcode>)
}
