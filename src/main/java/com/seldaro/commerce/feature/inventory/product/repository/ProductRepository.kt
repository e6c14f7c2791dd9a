package com.seldaro.commerce.feature.inventory.product.repository

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductBarcode
import com.seldaro.core.feature.product.model.ProductStock
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Product Repository
 *
 * Holds all known states and definitions of Product.
 * Manages form states for adding/editing products,
 * product lists, and stock/barcode data.
 */
class ProductRepository {
    // Coroutine Scope
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ProductRepository")
    )

    // Search query
    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQueryState

    // New product form state
    private val _newProductState = MutableStateFlow(Product())
    val newProduct: StateFlow<Product> = _newProductState

    // Product form step index
    private val _productFormIndexState = MutableStateFlow(0)
    val productFormIndex: StateFlow<Int> = _productFormIndexState

    // Edit product form state
    internal val _editProductState = MutableStateFlow(Product())
    /**
     * The backing state is internal rather than private, so other code in the module can write the
     * edit product directly.
     */
    val editProduct: StateFlow<Product> = _editProductState

    // All products list
    private val _allProductsState = MutableStateFlow<List<Product>>(ArrayList())
    val allProducts: StateFlow<List<Product>> = _allProductsState

    // Products list
    private val _productsState = MutableStateFlow<List<Product>>(ArrayList())
    val products: StateFlow<List<Product>> = _productsState

    // Selected banner product
    private val _selectedBannerProductState = MutableStateFlow(Product())
    val selectedBannerProduct: StateFlow<Product> = _selectedBannerProductState

    // Product stock data
    private val _productStockLiveData = MutableStateFlow(ArrayList<ProductStock>())
    val productStock: StateFlow<ArrayList<ProductStock>> = _productStockLiveData

    // Product barcode data
    private val _productBarcodeLiveData = MutableStateFlow(ArrayList<ProductBarcode>())
    val productBarcode: StateFlow<ArrayList<ProductBarcode>> = _productBarcodeLiveData

    // Emit functions
    internal suspend fun emitSearchQueryState(value: String) {
        _searchQueryState.emit(value)
    }

    internal suspend fun emitNewProductState(value: Product) {
        _newProductState.emit(value)
    }

    internal suspend fun emitEditProductState(value: Product) {
        _editProductState.emit(value)
    }

    internal suspend fun emitAllProductsState(value: List<Product>) {
        _allProductsState.emit(value)
    }

    internal suspend fun emitProductsState(value: List<Product>) {
        _productsState.emit(value)
    }

    internal suspend fun emitSelectedBannerProductState(value: Product) {
        _selectedBannerProductState.emit(value)
    }

    /**
     * StateFlow skips a value equal to the current one, so emitting the same mutated ArrayList
     * again does not notify collectors. Pass a new list.
     */
    internal suspend fun emitProductBarcodeLiveData(value: ArrayList<ProductBarcode>) {
        _productBarcodeLiveData.emit(value)
    }

    /**
     * Setters emit on the repository scope, starting undispatched in the caller's thread, so the
     * new value is visible when they return and lands in call order. SupervisorJob
     * keeps one failed launch from cancelling later ones.
     */
    fun setProductFormIndex(value: Int) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            _productFormIndexState.emit(value)
        }
    }

    /**
     * A null value is ignored and the previous edit product stays in place.
     */
    fun setEditProduct(value: Product?) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            if (value != null) {
                _editProductState.emit(value)
            }
        }
    }

    fun setNewProduct(value: Product) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            _newProductState.emit(value)
        }
    }

    /**
     * Clear all product data
     */
    fun clear() {
        // These writes are synchronous, and a setter called before clear() has already
        // written its value, so it cannot overwrite the reset value.
        _searchQueryState.value = ""
        _allProductsState.value = emptyList()
        _productsState.value = emptyList()
        _selectedBannerProductState.value = Product()
        _newProductState.value = Product()
        _editProductState.value = Product()
        _productStockLiveData.value = ArrayList()
        _productBarcodeLiveData.value = ArrayList()
        // Resets the form to its first step, index 0.
        _productFormIndexState.value = 0
    }
}
