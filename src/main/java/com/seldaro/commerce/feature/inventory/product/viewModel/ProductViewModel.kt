/*
 * Drives one business's product screens: it lists, searches, pages, creates, updates, deletes and
 * blacklists products, and edits the draft forms. The lists, the search query and the draft
 * products all live in ProductRepository's flows, and this class only emits into them. Reads
 * usually start from the local ProductDatabaseTable, and the result is emitted in a coroutine on
 * scope. Network work is handed to job functions launched on scope, and each one is preceded by
 * startLoading. Paging position survives in saved state, while the loading-more flag and the error
 * message are transient.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.product.handler.ProductHandler
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.productPrice.viewModel.ProductPriceViewModel
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.currency.model.Currency
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductPriceRequest
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.UpdateProductPriceRequest
import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import org.koin.mp.KoinPlatform

/**
 * Bound to one business, whose id becomes the businessId of storage reads, requests and price
 * models unless a method takes an explicit id; savedState falls back to an in-memory store.
 */
class ProductViewModel(
    val business: Business,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {
    // region property
    val repository = KoinPlatform.getKoin().get<ProductRepository>()
    /**
     * Only selectedStore is read, and it is read at call time, so each request carries whichever
     * store is selected when the public method runs.
     */
    private val storeRepository = KoinPlatform.getKoin().get<BusinessStoreRepository>()
    /**
     * A fresh price view model for this instance; loadProduct and loadProductForBusiness ask it to
     * load prices for the same business id they fetch products for.
     */
    internal val priceViewModel = ProductPriceViewModel()
    /**
     * Used only by performSearch, to filter the in-memory product list by name.
     */
    internal val handler: ProductHandler = ProductHandler.shared()

    // ── Config state — kept in saved state ──────────────────────────
    private val _newProductPrice = savedState.asMutableStateFlow(
        key = "newProductPrice",
        serializer = ProductPrice.serializer(),
        initial = ProductPrice(),
    )
    /**
     * Page index that loadMore counts from; it starts at 0, so the first loadMore asks for page 1,
     * and loadMore itself never writes it.
     */
    internal val _currentPage = savedState.asMutableStateFlow("currentPage", Int.serializer(), 0)
    val currentPage = _currentPage.asStateFlow()
    /**
     * Starts true so the first loadMore is not blocked; once false, loadMore returns without doing
     * anything.
     */
    internal val _hasMorePages = savedState.asMutableStateFlow("hasMorePages", Boolean.serializer(), true)
    val hasMorePages = _hasMorePages.asStateFlow()

    // ── Transient state — not saved ──────────────────
    internal val _isLoadingMore = MutableStateFlow(false)
    /**
     * Set true by loadMore before its job launches, which makes a second loadMore return early
     * while the first is in flight.
     */
    val isLoadingMore = _isLoadingMore.asStateFlow()
    /**
     * Null means no error to show; clearError puts it back to null.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    // endregion property

    // region var
    val searchQuery: StateFlow<String> get() = repository.searchQuery
    /**
     * Source list for searching: performSearch filters this into products and never writes it, so
     * every query filters the same full list.
     */
    val allProducts: StateFlow<List<Product>> get() = repository.allProducts
    val products: StateFlow<List<Product>> get() = repository.products
    /**
     * newProduct and editProduct are form drafts held by the repository; the setters below read
     * the current value, copy one field and write it back.
     */
    val newProduct: StateFlow<Product> get() = repository.newProduct
    val editProduct: StateFlow<Product> get() = repository.editProduct
    val productFormIndex: StateFlow<Int> get() = repository.productFormIndex
    /**
     * Written only by setSelectedProduct in this class.
     */
    val selectedBannerProduct: StateFlow<Product?> get() = repository.selectedBannerProduct

    // Exposed as read-only property
    val newProductPrice: StateFlow<ProductPrice> get() = _newProductPrice

    // endregion var

    // region fun
    fun clearError() {
        _error.value = null
    }

    /**
     * Passes straight through to the repository, with no range check on the index.
     */
    fun setProductFormIndex(value: Int) {
        repository.setProductFormIndex(value)
    }

    /**
     * The query emit is launched, while performSearch runs right away on the given value, so the
     * search never waits for the searchQuery flow to catch up.
     */
    override fun changeSearchQuery(value: String) {
        scope.launch { repository.emitSearchQueryState(value) }
        performSearch(value)
    }

    /**
     * An empty value reloads the bound business from storage; any other value filters
     * allProducts.value as it stands at call time, after first emitting an empty products list.
     */
    override fun performSearch(value: String) {
        // Only the exact empty string counts, so a query of spaces still goes through
        // filterByName.
        if (value.isEmpty()) {
            // Search bar cleared — restore the full default dataset.
            loadProductsFromStorage()
            return
        }

        // Clear the shown products before the filtered list is emitted.
        scope.launch { repository.emitProductsState(emptyList()) }

        // Pure list-filter over the products already in allProducts.
        val filtered = handler.filterByName(allProducts.value, value)
        // For example, with allProducts holding "Tea" and "Coffee", a query handled by
        // filterByName that matches only "Tea" leaves products as just that one item.
        scope.launch { repository.emitProductsState(filtered) }
    }

    /**
     * The emit is launched, so the banner selection shows up after the call returns.
     */
    fun setSelectedProduct(value: Product) {
        scope.launch {
            repository.emitSelectedBannerProductState(value)
        }
    }

    /**
     * A null argument is ignored and the current edit draft is kept.
     */
    fun setEditProduct(value: Product?) {
        value?.let {
            repository.setEditProduct(it)
        }

    }

    /**
     * Copies the new name onto the current edit draft and passes the previous draft to
     * preserveBase; none of the other draft setters in this class make that call.
     */
    fun editProductName(value: String) {
        repository.setEditProduct(
            repository.editProduct.value.copy(name = value).preserveBase(repository.editProduct.value)
        )
    }

    /**
     * Writes the finalPrice field of the new-price draft, so it has the same effect as
     * setNewProductfinalPricePrice; text that does not parse, such as "12a", is stored as
     * Money.fromDouble(0.0).
     */
    fun editProductSalePrice(value: String) {
        _newProductPrice.value = _newProductPrice.value.copy(finalPrice = Money.fromDouble(value.toDoubleOrNull() ?: 0.0))
    }

    /**
     * Replaces the whole new-product draft, while the single-field setters below keep every field
     * other than the one they copy.
     */
    fun setNewProduct(value: Product) {
        repository.setNewProduct(value)
    }

    fun setNewProductName(value: String) {
        repository.setNewProduct(repository.newProduct.value.copy(name = value))
    }

    fun setNewProductDescription(value: String) {
        repository.setNewProduct(repository.newProduct.value.copy(description = value))
    }

    /**
     * Only the category's id is kept on the draft.
     */
    fun setNewProductCategory(value: ProductCategory) {
        repository.setNewProduct(repository.newProduct.value.copy(categoryId = value.id))
    }

    /**
     * For example, "99.5" becomes Money.fromDouble(99.5), and empty or non-numeric text becomes
     * Money.fromDouble(0.0).
     */
    fun setNewProductMrpPrice(value: String) {
        _newProductPrice.value = _newProductPrice.value.copy(mrp = Money.fromDouble(value.toDoubleOrNull() ?: 0.0))
    }

    /**
     * Same parsing as the MRP setter, written to costPrice.
     */
    fun setNewProductCostPricePrice(value: String) {
        _newProductPrice.value = _newProductPrice.value.copy(costPrice = Money.fromDouble(value.toDoubleOrNull() ?: 0.0))
    }

    fun setNewProductfinalPricePrice(value: String) {
        _newProductPrice.value = _newProductPrice.value.copy(finalPrice = Money.fromDouble(value.toDoubleOrNull() ?: 0.0))
    }

    fun setNewProductSGST(value: String) {
        // sgst is a rate percentage, NOT a Money value — store raw as double
        _newProductPrice.value = _newProductPrice.value.copy(sgst = value.toDoubleOrNull() ?: 0.0)
    }

    /**
     * This and the following tax setters store plain doubles like SGST, so "9" becomes 9.0 and bad
     * input becomes 0.0.
     */
    fun setNewProductCGST(value: String) {
        _newProductPrice.value = _newProductPrice.value.copy(cgst = value.toDoubleOrNull() ?: 0.0)
    }

    fun setNewProductIGST(value: String) {
        _newProductPrice.value = _newProductPrice.value.copy(igst = value.toDoubleOrNull() ?: 0.0)
    }

    fun setNewProductCESS(value: String) {
        _newProductPrice.value = _newProductPrice.value.copy(cess = value.toDoubleOrNull() ?: 0.0)
    }

    fun setNewProductVAT(value: String) {
        _newProductPrice.value = _newProductPrice.value.copy(vat = value.toDoubleOrNull() ?: 0.0)
    }

    fun setNewProductOtherTax(value: String) {
        _newProductPrice.value = _newProductPrice.value.copy(otherTax = value.toDoubleOrNull() ?: 0.0)
    }

    /**
     * Builds the whole price model and request from its arguments, not from the newProduct or
     * newProductPrice drafts, then shows loading and launches sendCreateNewProduct with every
     * field and the callBack.
     */
    fun createNewProduct(
        isProduct: Boolean,
        name: String,
        qty: Long,
        description: String,
        categoryId: String,
        subCategoryId: String,
        costPrice: Double,
        mrp: Double,
        discount: Double,
        price: Double,
        salePrice: Double,
        finalPrice: Double,
        cgst: Double,
        sgst: Double,
        igst: Double,
        currencyId: String,
        currencySymbol: String,
        currencyCode: String,
        taxIncluded: Int,
        totalTax: Double,
        manageInventory: Int = 0,
        productTypeEnum: String = "PRODUCT",
        serviceDurationMinutes: Int = 0,
        servicePricingModel: String = "",
        serviceCategory: String = "",
        requiresAppointment: Boolean = false,
        maxConcurrentBookings: Int = 1,
        advanceBookingDays: Int = 30,
        cancellationPolicy: String = "",
        cancellationHoursBefore: Int = 24,
        homeServiceAvailable: Boolean = false,
        serviceAreaRadiusKm: Double = 0.0,
        sku: String = "",
        barcode: String = "",
        tags: List<String> = emptyList(),
        brandId: String = "",
        hsn: String = "",
        callBack: (Boolean) -> Unit,
    ) {
        // Monetary amounts are wrapped with Money.fromDouble, tax rates stay doubles, and totalTax
        // becomes tax; userId is read from AuthHandler at call time.
        val priceModel = ProductPrice(
            hsn = hsn,
            taxIncluded = taxIncluded,
            sgst = sgst,
            cgst = cgst,
            igst = igst,
            discount = Money.fromDouble(discount),
            mrp = Money.fromDouble(mrp),
            salePrice = Money.fromDouble(salePrice),
            price = Money.fromDouble(price),
            costPrice = Money.fromDouble(costPrice),
            finalPrice = Money.fromDouble(finalPrice),
            tax = totalTax,
            currencyId = currencyId,
            currencySymbol = currencySymbol,
            currencyCode = currencyCode,
            businessId = business.id,
            userId = AuthHandler.shared().userId
        )
        // The label passed as productType comes from isProduct alone; productTypeEnum is passed on
        // separately and is not derived from it.
        val forService = if (isProduct) "Product" else "Service"
        // Read before the launch, so changing the selected store while the job runs does not
        // change this request.
        val storeId = storeRepository.selectedStore.value.id
        val request = CreateProductPriceRequest(
            businessId = business.id,
            productPrice = priceModel
        )

        // Loading is started here, but it is not ended anywhere in this class.
        startLoading()
        scope.launch {
            sendCreateNewProduct(
                createPriceRequest = request,
                productType = forService,
                storeId = storeId,
                categoryId = categoryId,
                subCategoryId = subCategoryId,
                name = name,
                qty = qty,
                description = description,
                manageInventory = manageInventory,
                productTypeEnum = productTypeEnum,
                serviceDurationMinutes = serviceDurationMinutes,
                servicePricingModel = servicePricingModel,
                serviceCategory = serviceCategory,
                requiresAppointment = requiresAppointment,
                maxConcurrentBookings = maxConcurrentBookings,
                advanceBookingDays = advanceBookingDays,
                cancellationPolicy = cancellationPolicy,
                cancellationHoursBefore = cancellationHoursBefore,
                homeServiceAvailable = homeServiceAvailable,
                serviceAreaRadiusKm = serviceAreaRadiusKm,
                sku = sku,
                barcode = barcode,
                tags = tags,
                brandId = brandId,
                hsn = hsn,
                callBack = callBack
            )
        }
    }

    /**
     * Follows the same path as createNewProduct, but it builds an update-price request keyed to
     * the existing price and passes this view model and the product id to updateProductWithPrice.
     */
    fun updateProduct(
        id: String,
        isProduct: Boolean,
        name: String,
        qty: Long,
        description: String,
        categoryId: String,
        subCategoryId: String,
        costPrice: Double,
        mrp: Double,
        discount: Double,
        price: Double,
        salePrice: Double,
        finalPrice: Double,
        cgst: Double,
        sgst: Double,
        igst: Double,
        currencyId: String,
        currencySymbol: String,
        currencyCode: String,
        taxIncluded: Int,
        totalTax: Double,
        manageInventory: Int = 0,
        productTypeEnum: String = "PRODUCT",
        serviceDurationMinutes: Int = 0,
        servicePricingModel: String = "",
        serviceCategory: String = "",
        requiresAppointment: Boolean = false,
        maxConcurrentBookings: Int = 1,
        advanceBookingDays: Int = 30,
        cancellationPolicy: String = "",
        cancellationHoursBefore: Int = 24,
        homeServiceAvailable: Boolean = false,
        serviceAreaRadiusKm: Double = 0.0,
        sku: String = "",
        barcode: String = "",
        tags: List<String> = emptyList(),
        brandId: String = "",
        hsn: String = "",
        callBack: (Boolean) -> Unit,
    ) {
        // Produces the same fields that createNewProduct builds inline.
        val price = buildUpdateProductPrice(
            costPrice = costPrice,
            price = price,
            salePrice = salePrice,
            mrp = mrp,
            finalPrice = finalPrice,
            sgst = sgst,
            cgst = cgst,
            igst = igst,
            discount = discount,
            currencyId = currencyId,
            currencySymbol = currencySymbol,
            currencyCode = currencyCode,
            taxIncluded = taxIncluded,
            totalTax = totalTax,
            hsn = hsn
        )

        val forService = if (isProduct) "Product" else "Service"
        val storeId = storeRepository.selectedStore.value.id
        // Built before the launch, so the price id lookup sees allProducts as it is at call time.
        val request = buildUpdateProductPriceRequest(id, price)
        startLoading()
        scope.launch {
            updateProductWithPrice(
                updatePriceRequest = request,
                viewModel = this@ProductViewModel,
                id = id,
                productType = forService,
                storeId = storeId,
                categoryId = categoryId,
                subCategoryId = subCategoryId,
                name = name,
                qty = qty,
                description = description,
                manageInventory = manageInventory,
                productTypeEnum = productTypeEnum,
                serviceDurationMinutes = serviceDurationMinutes,
                servicePricingModel = servicePricingModel,
                serviceCategory = serviceCategory,
                requiresAppointment = requiresAppointment,
                maxConcurrentBookings = maxConcurrentBookings,
                advanceBookingDays = advanceBookingDays,
                cancellationPolicy = cancellationPolicy,
                cancellationHoursBefore = cancellationHoursBefore,
                homeServiceAvailable = homeServiceAvailable,
                serviceAreaRadiusKm = serviceAreaRadiusKm,
                sku = sku,
                barcode = barcode,
                tags = tags,
                brandId = brandId,
                hsn = hsn,
                callBack = callBack
            )
        }

    }

    /**
     * Wraps the monetary arguments in Money and stamps them with the bound business id and the
     * current user id.
     */
    private fun buildUpdateProductPrice(
        costPrice: Double,
        price: Double,
        salePrice: Double,
        mrp: Double,
        finalPrice: Double,
        sgst: Double,
        cgst: Double,
        igst: Double,
        discount: Double,
        currencyId: String,
        currencySymbol: String,
        currencyCode: String,
        taxIncluded: Int,
        totalTax: Double,
        hsn: String,
    ): ProductPrice =
        ProductPrice(
            hsn = hsn,
            taxIncluded = taxIncluded,
            sgst = sgst,
            cgst = cgst,
            igst = igst,
            discount = Money.fromDouble(discount),
            mrp = Money.fromDouble(mrp),
            salePrice = Money.fromDouble(salePrice),
            price = Money.fromDouble(price),
            costPrice = Money.fromDouble(costPrice),
            finalPrice = Money.fromDouble(finalPrice),
            tax = totalTax,
            currencyId = currencyId,
            currencySymbol = currencySymbol,
            currencyCode = currencyCode,
            businessId = business.id,
            userId = AuthHandler.shared().userId
        )

    /**
     * Finds the product in allProducts to reuse its stored productPriceId.
     */
    private fun buildUpdateProductPriceRequest(
        productDocId: String,
        productPrice: ProductPrice,
    ): UpdateProductPriceRequest {
        // For example, if product "p1" has productPriceId "pp7", the request id is "pp7"; if "p1"
        // is not in the list or its price id is empty, the id falls back to productPrice.id, which
        // buildUpdateProductPrice does not set.
        val serverPriceId = repository.allProducts.value
            .firstOrNull { it.id == productDocId }
            ?.productPriceId
            ?.takeIf { it.isNotEmpty() }
            ?: productPrice.id

        // Copies the price fields one to one and rebuilds the currency from its symbol and code,
        // assigning the id afterwards through apply.
        return UpdateProductPriceRequest(
            id = serverPriceId,
            businessId = business.id,
            hsn = productPrice.hsn,
            taxIncluded = productPrice.taxIncluded,
            sgst = productPrice.sgst,
            cgst = productPrice.cgst,
            igst = productPrice.igst,
            discount = productPrice.discount,
            mrp = productPrice.mrp,
            salePrice = productPrice.salePrice,
            price = productPrice.price,
            costPrice = productPrice.costPrice,
            finalPrice = productPrice.finalPrice,
            tax = productPrice.tax,
            currency = Currency(
                currencySymbol = productPrice.currencySymbol,
                code = productPrice.currencyCode
            ).apply { id = productPrice.currencyId },
        )
    }

    /**
     * Starts the storage read first so cached products can appear, loads prices, then launches the
     * network job for the bound business and selected store.
     */
    fun loadProduct() {
        loadProductsFromStorage()
        priceViewModel.loadPricesForBusiness(business.id)
        val model = this
        val request = RetrieveProductRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
        )
        // Checked right after the storage read is started; because that result is emitted later in
        // a coroutine, this may still see the previous list.
        if (products.value.isEmpty()) {
            startLoading()
        }
        scope.launch {
            loadProductNetworkJob(request = request, model = model)
        }
    }

    /**
     * Same sequence as loadProduct, but for an arbitrary business id; onSettled is only passed on
     * to the network job.
     */
    fun loadProductForBusiness(id: String, onSettled: (() -> Unit)? = null) {
        loadProductsForBusinessFromStorage(id)
        priceViewModel.loadPricesForBusiness(id)
        val model = this
        val request = RetrieveProductRequest(
            businessId = id,
            storeId = storeRepository.selectedStore.value.id,
        )
        if (products.value.isEmpty()) {
            startLoading()
        }
        scope.launch {
            loadProductForBusinessNetworkJob(
                request = request,
                model = model,
                id = id,
                onSettled = onSettled,
            )
        }
    }


    /**
     * The guard blocks calls when no pages remain or a page is already loading, and the flag is
     * set synchronously before the launch so a rapid second call is refused.
     */
    fun loadMore() {
        if (!_hasMorePages.value || _isLoadingMore.value) return
        _isLoadingMore.value = true
        // For example, with currentPage at 2 the request asks for page 3 with a limit of 50, and
        // nextPage is handed to the job.
        val nextPage = _currentPage.value + 1
        val request = RetrieveProductRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            page = nextPage,
            limit = 50,
        )
        scope.launch { loadMoreNetworkJob(request = request, model = this@ProductViewModel, nextPage = nextPage) }
    }

    /**
     * Searches local storage only, scoped to the given business id, and emits whatever the table
     * returns.
     */
    fun searchProductsForBusiness(id: String, query: String) {
        ProductDatabaseTable().search(id = id, query = query) { data ->
            scope.launch {
                searchProductsForBusinessEmit(data = data)
            }
        }
    }

    /**
     * Reads the bound business's stored products; performSearch uses this to restore the list when
     * the query is cleared.
     */
    internal fun loadProductsFromStorage() {
        ProductDatabaseTable().retrieve(id = business.id) { data ->
            scope.launch { loadProductsFromStorageEmit(data = data) }
        }
    }

    /**
     * Same as loadProductsFromStorage, but for the given business id.
     */
    internal fun loadProductsForBusinessFromStorage(id: String) {
        ProductDatabaseTable().retrieve(id = id) { data ->
            scope.launch { loadProductsForBusinessFromStorageEmit(data = data) }
        }
    }

    /**
     * A null category clears both lists and stops without reading storage.
     */
    fun loadProductForCategory(id: String, categoryId: String?) {
        if (categoryId == null) {
            scope.launch {
                repository.emitAllProductsState(mutableListOf())
                repository.emitProductsState(mutableListOf())
            }
            return
        }
        scope.launch {
            // Clear the lists before the category's stored products arrive.
            repository.emitAllProductsState(emptyList())
            repository.emitProductsState(emptyList())
        }
        // The categoryId is passed along to the emit function as well as to the query.
        ProductDatabaseTable().retrieve(id = id, categoryId = categoryId) { data ->
            scope.launch {
                loadProductForCategoryEmit(data = data, categoryId = categoryId)
            }
        }
    }

    /**
     * A null subcategory clears both lists; otherwise, unlike the category variant, the lists are
     * not cleared first, so the old products stay visible until storage answers.
     */
    fun loadProductForSubCategory(id: String, subcategoryId: String?) {
        if (subcategoryId == null) {
            scope.launch {
                repository.emitAllProductsState(mutableListOf())
                repository.emitProductsState(mutableListOf())
            }
            return
        }
        ProductDatabaseTable().retrieveSubCategory(id = id, subcategoryId = subcategoryId) { data ->
            scope.launch { loadProductForSubCategoryEmit(data = data) }
        }
    }

    /**
     * The request carries only the product id, and the full product is also handed to the job.
     */
    fun deleteProduct(product: Product, callBack: (Boolean) -> Unit) {
        val request = DeleteProductRequest(id = product.id)
        startLoading()
        scope.launch {
            deleteProductNetworkJob(request = request, model = this@ProductViewModel, callBack = callBack, product = product)
        }
    }

    /**
     * Ties the blacklist entry to the bound business and the product's id, then shows loading and
     * launches sendBlacklistRequest with the product and the callBack.
     */
    fun blacklistProduct(product: Product, callBack: (Boolean) -> Unit) {
        val request = CreateBlacklistRequest(
            businessId = business.id,
            productId = product.id
        )
        startLoading()
        scope.launch {
            sendBlacklistRequest(
                createRequest = request,
                callBack = callBack,
                product = product
            )
        }
    }
    // endregion fun


}
