/*
 * Keeps a business's coupon list for the selected store and syncs it with the network. The list
 * lives in CouponRepository, which is read through allCoupon and selectedBannerCoupon. Fetching
 * shows the local coupon table first and asks the network only when that leaves the list empty.
 * Create, update and delete each send a request inside scope, calling startLoading before it and
 * stopLoading in its callback. On success they emit a new list to the repository from a freshly
 * launched coroutine and write the same change to local storage.
 */
package com.seldaro.commerce.feature.inventory.viewModel.coupon

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.network.coupon.CouponNetwork
import com.seldaro.commerce.feature.inventory.repository.CouponRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.coupon.model.Coupon
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponRequest
import com.seldaro.core.feature.inventory.network.DeleteCouponRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.coupon.CouponDatabaseTable
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/**
 * repository defaults to the Koin instance, and a caller can pass its own as the second argument.
 */
class CouponViewModel(
    val business: Business,
    val repository: CouponRepository = KoinPlatform.getKoin().get()
) : AppViewModel() {
    private val storeRepository: BusinessStoreRepository =
        KoinPlatform.getKoin().get()

    /**
     * Each read goes straight to the repository's flow, so this view model keeps no copy of the
     * list.
     */
    val allCoupon: StateFlow<List<Coupon>>
        get() = repository.allCoupons
    val selectedBannerCoupon
        get() = repository.selectedBannerCoupon

    fun fetchAllCoupon() {

        // Storage results go through the same emitAllCouponsState as network results, so they fill
        // the state that the check below reads.
        loadFromStorage()

        // Only hit the network when local storage had nothing to show
        if (allCoupon.value.isEmpty()){
            // The store id is read from selectedStore when the request is built, so it uses
            // whichever store is selected at that moment.
            val request =
                RetrieveCouponRequest(
                    businessId = business.id,
                    storeId = storeRepository.selectedStore.value.id
                )
            startLoading()
            scope.launch {
                CouponNetwork.shared().retrieve(request) { response ->
                    stopLoading()
                    scope.launch {
                        response?.payload?.let { payload ->
                            repository.emitAllCouponsState(payload)
                        } ?: run {
                            SeldaroLogger.e(
                                "CouponViewModel",
                                "fetchAllCoupon: null response or payload"
                            )
                        }
                    }

                    // This write runs directly in the callback, not inside the coroutine that
                    // emits the payload.
                    CouponDatabaseTable().insert(response?.payload)
                }
            }
        }
    }

    /**
     * Calls fetchAllCoupon, so storage is read first and the network only when the list is still
     * empty.
     */
    fun loadAllCoupon() {
        fetchAllCoupon()
    }

    private fun loadFromStorage(){
        // Only rows for business.id are requested. A null result becomes an empty list, so the
        // state is reset to empty rather than left unchanged.
        CouponDatabaseTable().retrieveAll(business.id){ data ->
            scope.launch {
                repository.emitAllCouponsState(data.orEmpty())
            }
        }
    }

    /**
     * completion(true) fires only after the coupon has been appended, emitted and stored.
     * completion(false) fires when the response has no usable couponId.
     */
    fun createNewCoupon(name: String,amount: String, description:String, completion:(Boolean) -> Unit) {
        val request = CreateCouponRequest(
            name = name,
            amount = amount,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            AuthHandler.shared().userId
        )
        startLoading()
        scope.launch {
            CouponNetwork.shared().create(request) { response ->
                stopLoading()
                 // A null response, payload or couponId, or a couponId whose string is empty, all
                 // take the else branch. For example, a couponId of 42 gives "42" and counts as
                 // success.
                 if (response?.payload?.couponId?.toString().orEmpty().isNotEmpty()) {
                    response?.payload?.let { payload ->
                        scope.launch {
                            // The new coupon goes at the end of a copy of the current list. Its id
                            // is not checked against the coupons already there.
                            val list = repository.allCoupons.value.toMutableList()
                            list.add(payload)
                            repository.emitAllCouponsState(list)
                            CouponDatabaseTable().insert(payload)
                            completion(true)
                        }
                    }
                } else {
                     SeldaroLogger.e("CouponViewModel", "createNewCoupon: null response or payload")
                     completion(false)
                 }

            }
        }
    }

    fun updateCoupon(name: String, id: String, amount: String, description:String, completion:(Boolean) -> Unit) {
        val request = UpdateCouponRequest(
            name = name,
            id = id,
            amount = amount,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            AuthHandler.shared().userId
        )
        startLoading()
        scope.launch {
            CouponNetwork.shared().update(request) { response ->
                stopLoading()
                if (response?.payload?.couponId?.toString().orEmpty().isNotEmpty()) {
                    response?.payload?.let { payload ->
                        scope.launch {
                            // Only the coupon whose id equals payload.id is replaced. If none
                            // matches, the list is emitted unchanged, but the payload is still
                            // written to the table.
                            val list = repository.allCoupons.value.map { coupon ->
                                if (coupon.id == payload.id) payload else coupon
                            }
                            repository.emitAllCouponsState(list)
                            CouponDatabaseTable().insert(payload)
                            completion(true)
                        }
                    }
                } else {
                    SeldaroLogger.e("CouponViewModel", "updateCoupon: null response or payload")
                    completion(false)
                }
            }
        }
    }

    /**
     * On failure the code only logs, and completion is not called.
     */
    fun deleteCoupon(id: String, completion: () -> Unit) {
        val request = DeleteCouponRequest(id)
        startLoading()
        scope.launch {
            CouponNetwork.shared().delete(request) { response ->
                stopLoading()
                // The status must be exactly "SUCCESS". A null response makes the comparison
                // false.
                if (response?.status == "SUCCESS") {
                    scope.launch {
                        // Removes the coupon from the in-memory list and from the table.
                        val list = repository.allCoupons.value.filter { it.id != id }
                        repository.emitAllCouponsState(list)
                        // The row is removed through DatabaseCollection by id with Coupon's
                        // serializer, not through CouponDatabaseTable.
                        DatabaseCollection().delete(id, Coupon.serializer())
                        completion()
                    }
                } else {
                    SeldaroLogger.e("CouponViewModel", "deleteCoupon: null response or failed status")
                }
            }
        }
    }
}
