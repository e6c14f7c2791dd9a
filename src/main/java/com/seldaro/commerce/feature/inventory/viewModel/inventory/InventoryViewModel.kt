/*
 * Connects the inventory screens of one business to the InventoryRepository flows, to the local
 * InventoryDatabaseTable and to remote create, update, delete and retrieve work. Reads expose
 * repository StateFlows directly, while writes go through repository emit calls launched on the
 * view model's scopes. Create and update turn the raw form values into a ProductPrice and wrap it
 * in a price request. They then capture the selected store id, call startLoading and launch the
 * follow-up flow in a coroutine, passing on the caller's callBack. The load methods read storage
 * and launch fetch objects built around this view model, so those objects act on its state.
 */
package com.seldaro.commerce.feature.inventory.viewModel.inventory

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.currency.model.Currency
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.feature.inventory.inventory.network.DeleteInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductPriceRequest
import com.seldaro.core.feature.product.network.UpdateProductPriceRequest
import com.seldaro.core.navigation.NavArgs
import com.seldaro.storage.table.inventory.InventoryDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class InventoryViewModel(val business: Business) : AppViewModel() {
    /**
     * Both dependencies are resolved from the global Koin container when the view model is
     * constructed, so their bindings must be registered before any InventoryViewModel is created.
     */
    val repository: InventoryRepository = KoinPlatform.getKoin().get()
    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().get()

    val searchQuery: StateFlow<String>
        get() = repository.searchQuery

    val allInventories: StateFlow<List<Inventory>>
        get() = repository.allInventories

    val productInventory: StateFlow<List<Inventory>>
        get() = repository.productInventory

    val lowestPriceProduct: StateFlow<Inventory?>
        get() = repository.lowestPriceProduct

    val highestPriceProduct: StateFlow<Inventory?>
        get() = repository.highestPriceProduct

    /**
     * Returns the same allInventories flow, not a separate list, so every emission to
     * allInventories shows up here as well.
     */
    val allBarcodes: StateFlow<List<Inventory>>
        get() = repository.allInventories

    /**
     * Only updates the stored query text; no table search runs here, which is the job of
     * searchQuery(value, param).
     */
    override fun changeSearchQuery(value: String) {
        scope.launch {
            repository.emitSearchQueryState(value)
        }
    }

    /**
     * Queries the local table with the text and navigation args, then hands the matching rows to
     * SearchQueryEmit inside a coroutine, because the table callback is not itself a suspending
     * context.
     */
    fun searchQuery(value: String, param: NavArgs?) {
        InventoryDatabaseTable().search (
            value, param
        ) { response ->
            scope.launch {
                SearchQueryEmit(this@InventoryViewModel, response).execute()
            }
        }
    }

    fun clearSearchQuery() {
        scope.launch {
            // Clearing means emitting an empty string as the query, which collectors of
            // searchQuery receive like any other change.
            repository.emitSearchQueryState("")
        }
    }

    fun createInventory(
        name: String,
        description: String,
        productId: String,
        categoryId: String,
        subCategoryId: String,
        model: String,
        barcode: String,
        brandId: String,
        tagId: String,
        uomId: String,
        colorId: String,
        qty: Long,
        sizeId: String,
        discountId: String,
        couponId: String,
        costPrice: Double,
        mrp: Double,
        discount: Double,
        price: Double,
        salePrice: Double,
        finalPrice: Double,
        cgst: Double,
        sgst: Double,
        igst: Double,
        currency: Currency,
        taxIncluded: Int,
        totalTax: Double,
        callBack: (Boolean) -> Unit,
    ) {
        // The price amounts go through Money.fromDouble while the tax rates stay plain Doubles,
        // and the business id and signed-in user id are stamped on here rather than taken from the
        // caller.
        val productPrice = ProductPrice(
            mrp = Money.fromDouble(mrp),
            salePrice = Money.fromDouble(salePrice),
            costPrice = Money.fromDouble(costPrice),
            discount = Money.fromDouble(discount),
            price = Money.fromDouble(price),
            finalPrice = Money.fromDouble(finalPrice),
            currencyId = currency.id,
            currencySymbol = currency.currencySymbol,
            currencyCode = currency.code,
            sgst = sgst, cgst = cgst, igst = igst, tax = totalTax, taxIncluded = taxIncluded, businessId = business.id, userId = AuthHandler.shared().userId,
        )

        // The selected store is read synchronously before the coroutine starts, so the record is
        // tied to the store selected at the moment of the call even if the selection changes while
        // the work runs.
        val storeId = storeRepository.selectedStore.value.id
        val request = CreateProductPriceRequest(
            businessId = business.id,
            productPrice = productPrice
        )


        // Loading state is raised on the calling thread before launching, so it is already set
        // when the coroutine begins.
        startLoading()
        scope.launch {
            // Gets the price request plus the remaining form fields, and the callBack is passed
            // through untouched, so the caller learns the outcome from runCreateInventory.
            runCreateInventory(
                createPriceRequest = request,
                storeId = storeId,
                categoryId = categoryId,
                subCategoryId = subCategoryId,
                name = name,
                description = description,
                productId = productId,
                model = model,
                barcode = barcode,
                brandId = brandId,
                tagId = tagId,
                uomId = uomId,
                colorId = colorId,
                qty = qty,
                sizeId = sizeId,
                discountId = discountId,
                couponId = couponId,
                callBack = callBack,
            )
        }
    }

    fun updateInventory(
        id: String,
        inventoryID: Long,
        name: String,
        description: String,
        productId: String,
        categoryId: String,
        subCategoryId: String,
        model: String,
        barcode: String,
        brandId: String,
        tagId: String,
        uomId: String,
        colorId: String,
        qty: Long,
        sizeId: String,
        discountId: String,
        couponId: String,
        costPrice: Double,
        mrp: Double,
        discount: Double,
        price: Double,
        salePrice: Double,
        finalPrice: Double,
        cgst: Double,
        sgst: Double,
        igst: Double,
        currency: Currency,
        taxIncluded: Int,
        totalTax: Double,
        callBack: (Boolean) -> Unit,
    ) {
        // Step 1: Create Product Price object
        val productPrice = buildProductPrice(
            costPrice = costPrice,
            salePrice = salePrice,
            price = price,
            mrp = mrp,
            finalPrice = finalPrice,
            sgst = sgst,
            cgst = cgst,
            igst = igst,
            discount = discount,
            currency = currency,
            taxIncluded = taxIncluded,
            totalTax = totalTax,
        )
        
        // Captured before launch for the same reason as in createInventory.
        val storeId = storeRepository.selectedStore.value.id
        
        // Step 2: Build UpdateRequest with correct priceId
        val request = buildUpdatePriceRequest(
            id = id,
            productPrice = productPrice,
            currency = currency,
        )
        
        startLoading()
        scope.launch {
            // Both the string id and the numeric inventoryID travel with the request, so the flow
            // has the key used for the price lookup and the numeric one alongside it.
            updateInventoryFlow(
                updatePriceRequest = request,
                id = id,
                inventoryID = inventoryID,
                storeId = storeId,
                categoryId = categoryId,
                subCategoryId = subCategoryId,
                name = name,
                description = description,
                productId = productId,
                model = model,
                barcode = barcode,
                brandId = brandId,
                tagId = tagId,
                uomId = uomId,
                colorId = colorId,
                qty = qty,
                sizeId = sizeId,
                discountId = discountId,
                couponId = couponId,
                callBack = callBack,
            )
        }
    }
    
    /**
     * Maps the same fields as the inline ProductPrice in createInventory: amounts become Money,
     * tax rates stay Double, and the business and user ids come from this view model and
     * AuthHandler.
     */
    private fun buildProductPrice(
        costPrice: Double,
        salePrice: Double,
        price: Double,
        mrp: Double,
        finalPrice: Double,
        sgst: Double,
        cgst: Double,
        igst: Double,
        discount: Double,
        currency: Currency,
        taxIncluded: Int,
        totalTax: Double,
    ): ProductPrice = ProductPrice(
        costPrice            = Money.fromDouble(costPrice),
        salePrice            = Money.fromDouble(salePrice),
        price                = Money.fromDouble(price),
        mrp                  = Money.fromDouble(mrp),
        finalPrice           = Money.fromDouble(finalPrice),
        sgst                 = sgst,
        cgst                 = cgst,
        igst                 = igst,
        tax                  = totalTax,
        discount             = Money.fromDouble(discount),
        taxIncluded          = taxIncluded,
        currencyId           = currency.id,
        currencySymbol       = currency.currencySymbol,
        currencyCode         = currency.code,
        businessId           = business.id,
        userId               = AuthHandler.shared().userId,
    )
    
    private fun buildUpdatePriceRequest(
        id: String,
        productPrice: ProductPrice,
        currency: Currency,
    ): UpdateProductPriceRequest {
        // Fetch existing inventory to get the TRUE productPriceId
        val existingInventory = repository.allInventories.value.find { it.id == id }
        // The lookup runs against the in-memory allInventories list, so it only finds the row if
        // that list has already been loaded. Example: for id "A" whose loaded row has
        // productPriceId "P1", the request targets "P1"; if no row matches or its productPriceId
        // is empty, it falls back to the id of the freshly built productPrice.
        val priceIdToSend = existingInventory?.productPriceId?.takeIf { it.isNotEmpty() } ?: productPrice.id
        
        return UpdateProductPriceRequest(
            id              = priceIdToSend,
            businessId      = business.id,
            costPrice       = productPrice.costPrice,
            price           = productPrice.price,
            salePrice       = productPrice.salePrice,
            mrp             = productPrice.mrp,
            finalPrice      = productPrice.finalPrice,
            sgst            = productPrice.sgst,
            cgst            = productPrice.cgst,
            igst            = productPrice.igst,
            discount        = productPrice.discount,
            taxIncluded     = productPrice.taxIncluded,
            currency        = currency,
            tax             = productPrice.tax,
        )
    }

    fun deleteInventory(
        id: String,
        callBack: (Boolean) -> Unit,
    ) {
        // The delete request carries only the id, and the same id is also passed separately to
        // runDeleteInventory along with the callBack.
        val request = DeleteInventoryRequest(id = id)

        startLoading()
        scope.launch {
            runDeleteInventory(
                request = request,
                callBack = callBack,
                id = id,
            )
        }
    }

    fun loadInventory(param: NavArgs?) {
        // The storage read is started before the network fetch is launched, but this method adds
        // no ordering between their two results.
        loadFromStorage(param)

        val request = RetrieveInventoryRequest(businessId = business.id)
        startLoading()
        scope.launch {
            // The fetch object receives this view model and the args, so it reaches the repository
            // and business through them.
            LoadInventoryFetch(request, this@InventoryViewModel, param).execute()
        }
    }

    fun loadInventoryForBusiness(id: String) {
        // Unlike loadInventory, this uses an explicit business id instead of this view model's
        // business and never calls startLoading.
        loadInventoryForBusinessFromStorage(id = id)

        val request = RetrieveInventoryRequest(businessId = id)
        scope.launch {
            LoadInventoryForBusinessFetch(request, this@InventoryViewModel, id).execute()
        }
    }

    /**
     * Goes straight to the network with this view model's business id and reads no storage first,
     * unlike loadInventory.
     */
    fun loadProductInventory(param: NavArgs?) {
        val request = RetrieveInventoryRequest(businessId = business.id)
        startLoading()
        scope.launch {
            LoadProductInventoryFetch(request, this@InventoryViewModel, param).execute()
        }
    }

    internal fun loadFromStorage(param: NavArgs?) {
        // If param is null, param?.businessId is null and isNullOrEmpty is true, so this branch
        // runs only with a non-empty businessId, which also guarantees the param!! below is
        // non-null.
        if (!param?.businessId.isNullOrEmpty()) {
            InventoryDatabaseTable().retrieve(id = param!!.businessId) { response ->
                mainScope.launch {
                    emitInventoriesFromStorage(response)
                }
            }
        } else {
            // With no business id the list is reset to empty so rows from an earlier business do
            // not linger; these emits run on mainScope, while the other storage paths use scope.
            mainScope.launch {
                repository.emitAllInventoriesState(mutableListOf())
            }
        }

    }

    internal fun loadInventoryForBusinessFromStorage(id: String) {
        // Queries storage with the given id as is; unlike loadFromStorage, an empty id is not
        // checked here.
        InventoryDatabaseTable().retrieve(id = id) { response ->
            scope.launch {
                LoadInventoryForBusinessFromStorageEmit(this@InventoryViewModel, response).execute()
            }
        }
    }

    internal fun loadProductInventoryFromStorage(param: NavArgs?) {
        // The product list is emptied on every call, so old rows are cleared before any storage
        // result arrives; the else branch then emits an empty list a second time.
        scope.launch {
            repository.emitProductInventoryState(mutableListOf())
        }
        if (!param?.productId.isNullOrEmpty()) {
            // Same null reasoning as in loadFromStorage: a non-empty productId implies param is
            // non-null.
            InventoryDatabaseTable().retrieveAll(id = param!!.productId) { response ->
                scope.launch {
                    LoadProductInventoryFromStorageEmit(this@InventoryViewModel, response).execute()
                }
            }
        } else {
            scope.launch {
                repository.emitProductInventoryState(mutableListOf())
            }
        }
    }

    fun findById(colorId: String, sizeId: String, uomId: String, param: NavArgs?, callBack: (List<Inventory>) -> Unit) {
        // An empty string means the attribute was not chosen, and the most specific query wins:
        // all three ids first, then sizeId with uomId, colorId with uomId, colorId with sizeId,
        // then uomId, sizeId and colorId alone. Example: colorId "c", sizeId "", uomId "u" fails
        // the first two checks and runs findByColorIdAndUOMId.
        if(colorId != "" && sizeId != "" && uomId != ""){
            InventoryDatabaseTable().findByColorIdAndSizeIdAndUOMId(colorId, sizeId, uomId, param) { response ->
                callBack(response)
            }
        } else if(sizeId != "" && uomId != ""){
            InventoryDatabaseTable().findBySizeIdAndUOMId(sizeId, uomId, param) { response ->
                callBack(response)
            }
        } else if(colorId != "" && uomId != ""){
            InventoryDatabaseTable().findByColorIdAndUOMId(colorId, uomId, param) { response ->
                callBack(response)
            }
        } else if(colorId != "" && sizeId != ""){
            InventoryDatabaseTable().findByColorIdAndSizeId(colorId, sizeId, param) { response ->
                callBack(response)
            }
        } else if(uomId != ""){
            InventoryDatabaseTable().findByUOMId(uomId, param) { response ->
                callBack(response)
            }
        } else if (sizeId != ""){
            InventoryDatabaseTable().findBySizeId(sizeId, param) { response ->
                callBack(response)
            }
        } else if(colorId != ""){
            InventoryDatabaseTable().findByColorId(colorId, param) { response ->
                callBack(response)
            }
        } else if (param != null) {
            // With every id empty, it falls back to all rows for param.productId; if param is also
            // null, no query runs and callBack is never called.
            InventoryDatabaseTable().retrieveAll(id = param.productId) { response ->
                callBack(response)
            }
        }
    }
}
