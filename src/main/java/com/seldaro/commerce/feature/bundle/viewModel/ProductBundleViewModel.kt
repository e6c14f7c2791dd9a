/*
 * Manages one business's product bundles for a screen. Each action builds a request from its
 * arguments, the business id and the currently selected store, and sends it through the shared
 * bundle network client. Successful responses are folded into the repository's bundle list, which
 * observers read through allData and selectedBundle. Create, update and delete bracket the call
 * with startLoading/stopLoading. The list edits start from the repository's current value, so they
 * build on whatever retrieve or an earlier edit last emitted.
 */
package com.seldaro.commerce.feature.bundle.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.bundle.network.ProductBundleNetwork
import com.seldaro.commerce.feature.bundle.repository.ProductBundleRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.bundle.model.BundleItem
import com.seldaro.core.feature.bundle.model.ProductBundle
import com.seldaro.core.feature.bundle.network.CreateProductBundleRequest
import com.seldaro.core.feature.bundle.network.DeleteProductBundleRequest
import com.seldaro.core.feature.bundle.network.RetrieveProductBundleRequest
import com.seldaro.core.feature.bundle.network.UpdateProductBundleRequest
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.money.Money
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/**
 * The repository comes from Koin unless a caller passes one in; business is fixed for the view
 * model's lifetime and supplies businessId to every request except delete.
 */
class ProductBundleViewModel(
    private val repository: ProductBundleRepository = KoinPlatform.getKoin().get(),
    val business: Business
) : AppViewModel() {

    /**
     * selectedStore is read when each request is built, so a later store switch does not change a
     * request already created.
     */
    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().get()

    /**
     * Both getters return the repository's flows on every access; the view model keeps no copy of
     * the list or selection.
     */
    val allData: StateFlow<List<ProductBundle>> get() = repository.allBundles
    val selectedBundle: StateFlow<ProductBundle?> get() = repository.selectedBundle

    fun retrieve() {
        // An empty business id skips the call entirely: nothing is logged and the loading state is
        // not touched.
        if (business.id.isEmpty()) return

        val request = RetrieveProductBundleRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id
        )

        scope.launch {
            ProductBundleNetwork.shared().retrieve(request) { response ->
                val payload = response?.payload
                // A null payload is logged and dropped; an empty list replaces the cached bundles.
                if (payload == null) {
                    SeldaroLogger.e("ProductBundleViewModel", "retrieve: null payload")
                    return@retrieve
                }
                // The repository write runs in a new coroutine launched from inside the network
                // callback.
                scope.launch {
                    repository.emitAllBundlesState(payload)
                }
            }
        }
    }

    fun create(
        name: String,
        description: String = "",
        fileUrl: String = "",
        items: List<BundleItem> = emptyList(),
        totalMrp: Double = 0.0,
        bundlePrice: Double = 0.0,
        discountPercent: Double = 0.0,
        discountAmount: Double = 0.0,
        currencyCode: String = "",
        currencySymbol: String = "",
        isActive: Int = 1,
        startDate: String = "",
        endDate: String = "",
        completion: (Boolean) -> Unit
    ) {
        // isActive becomes true only for exactly 1, so 0 or 2 both send false; amounts go through
        // Money.fromDouble while discountPercent stays a plain Double.
        val request = CreateProductBundleRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId,
            name = name,
            description = description,
            fileUrl = fileUrl,
            items = items,
            totalMrp = Money.fromDouble(totalMrp),
            bundlePrice = Money.fromDouble(bundlePrice),
            discountPercent = discountPercent,
            discountAmount = Money.fromDouble(discountAmount),
            currencyCode = currencyCode,
            currencySymbol = currencySymbol,
            isActive = isActive == 1,
            startDate = startDate,
            endDate = endDate
        )

        // Loading starts before the launch and stops at the top of the callback, so it ends for
        // null and failed responses too.
        startLoading()
        scope.launch {
            ProductBundleNetwork.shared().create(request) { response ->
                stopLoading()
                val payload = response?.payload
                // The id check fails both for a null id (null != false is true) and for an empty
                // id ("".isEmpty() gives true, and true != false), so either case reports false.
                if (payload == null || payload.id?.isEmpty() != false) {
                    SeldaroLogger.e("ProductBundleViewModel", "create: null response or payload")
                    completion(false)
                    return@create
                }
                scope.launch {
                    // The created bundle is appended at the end with no duplicate check, so a
                    // payload whose id is already listed leaves two entries.
                    val updated = repository.allBundles.value.toMutableList()
                    updated.add(payload)
                    repository.emitAllBundlesState(updated)
                    // Completion runs only after the new list has been emitted, so a caller
                    // reading allData inside it sees the added bundle.
                    completion(true)
                }
            }
        }
    }

    fun update(
        id: String,
        name: String,
        description: String = "",
        fileUrl: String = "",
        items: List<BundleItem> = emptyList(),
        totalMrp: Double = 0.0,
        bundlePrice: Double = 0.0,
        discountPercent: Double = 0.0,
        discountAmount: Double = 0.0,
        currencyCode: String = "",
        currencySymbol: String = "",
        isActive: Int = 1,
        startDate: String = "",
        endDate: String = "",
        completion: (Boolean) -> Unit
    ) {
        val request = UpdateProductBundleRequest(
            id = id,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId,
            name = name,
            description = description,
            fileUrl = fileUrl,
            items = items,
            totalMrp = Money.fromDouble(totalMrp),
            bundlePrice = Money.fromDouble(bundlePrice),
            discountPercent = discountPercent,
            discountAmount = Money.fromDouble(discountAmount),
            currencyCode = currencyCode,
            currencySymbol = currencySymbol,
            isActive = isActive == 1,
            startDate = startDate,
            endDate = endDate
        )

        startLoading()
        scope.launch {
            ProductBundleNetwork.shared().update(request) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload == null || payload.id?.isEmpty() != false) {
                    SeldaroLogger.e("ProductBundleViewModel", "update: null response or payload")
                    completion(false)
                    return@update
                }
                scope.launch {
                    // Every bundle whose id matches is replaced by the payload; if none matches,
                    // the list is re-emitted unchanged and completion still gets true.
                    val updated = repository.allBundles.value.map { bundle ->
                        if (bundle.id == payload.id) payload else bundle
                    }
                    repository.emitAllBundlesState(updated)
                    completion(true)
                }
            }
        }
    }

    fun deleteBundle(id: String, completion: () -> Unit) {
        // The delete request carries only the id, with no business, store or user.
        val request = DeleteProductBundleRequest(id = id)
        startLoading()
        scope.launch {
            ProductBundleNetwork.shared().delete(request) { response ->
                stopLoading()
                // Only a status of exactly "SUCCESS" counts; on any other status or a null
                // response, completion is never called, unlike create and update, which report
                // false.
                if (response?.status != "SUCCESS") {
                    SeldaroLogger.e("ProductBundleViewModel", "deleteBundle: null response or failed status")
                    return@delete
                }
                scope.launch {
                    // All entries with the deleted id are removed; an id not in the list leaves it
                    // as it was.
                    val updated = repository.allBundles.value.filter { it.id != id }
                    repository.emitAllBundlesState(updated)
                    completion()
                }
            }
        }
    }

    /**
     * The bundle is stored as the selection as given, without checking that it appears in allData.
     */
    fun selectBundle(bundle: ProductBundle) {
        scope.launch {
            repository.emitSelectedBundleState(bundle)
        }
    }
}
