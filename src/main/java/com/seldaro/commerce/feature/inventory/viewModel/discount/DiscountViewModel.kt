/*
 * Keeps one business's discount list, held in the repository's state flow, in step with local
 * storage and the discount network service. A fetch first publishes the stored discounts, then
 * publishes the network result and writes it back to storage. Create, update and delete each call
 * the network and, on success, edit the current flow value, save the change locally and run the
 * caller's completion. A version counter shared by the fetch and the storage read stops a storage
 * result that arrives late from overwriting a newer network list. Each network call is wrapped in
 * startLoading and stopLoading.
 */
package com.seldaro.commerce.feature.inventory.viewModel.discount

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.network.discount.DiscountNetwork
import com.seldaro.commerce.feature.inventory.repository.DiscountRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.discount.model.Discount
import com.seldaro.core.feature.inventory.discount.network.CreateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.UpdateDiscountRequest
import com.seldaro.core.feature.inventory.network.DeleteDiscountRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.discount.DiscountDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DiscountViewModel(
    val business: Business,
    val repository: DiscountRepository = SeldaroKoin.get()
) : AppViewModel() {

    private val storeRepository: BusinessStoreRepository = SeldaroKoin.get()

    // Incremented when a network list is published, so storage reads started earlier are dropped
    private var discountListVersion = 0

    val allDiscount: StateFlow<List<Discount>> get() = repository.allDiscounts

    val selectedBannerDiscount: StateFlow<Discount?> get() = repository.selectedBannerDiscount

    fun fetchAllDiscount() {

        // Shows stored data before the request finishes; this read captures the current version,
        // so it is dropped if the network list is published first.
        loadFromStorage()

        val body = RetrieveDiscountRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id
        )
        startLoading()
        scope.launch {
            DiscountNetwork.shared().retrieve(body, onResult = {
                stopLoading()
                scope.launch {

                        if (it?.payload != null) {
                            // Bumping the version before emitting makes any pending storage read
                            // stale; for example, a read that captured 3 sees 4 and discards its
                            // list.
                            discountListVersion++
                            repository.emitAllDiscountsState(it.payload!!)
                        } else {
                            // On a null response or payload the flow keeps whatever storage
                            // published.
                            SeldaroLogger.e(
                                "DiscountViewModel",
                                "fetchAllDiscount: null response or payload"
                            )
                        }
                }

                DiscountDatabaseTable().insert(it?.payload)
            })
        }
    }
    fun loadAllDiscount(){
        loadFromStorage()
        // Goes to the network only when the current list is empty; a non-empty list skips the
        // fetch.
        if (allDiscount.value.isEmpty()){
            fetchAllDiscount()
        }
    }

    // Publishes the locally stored discounts of this business to the repository
    private fun loadFromStorage() {
        // Snapshot compared inside the callback, so stored results are emitted only if no network
        // list was published since this read began.
        val version = discountListVersion
        DiscountDatabaseTable().retrieve(business.id) {
            scope.launch {
                if (version == discountListVersion) {
                    repository.emitAllDiscountsState(it)
                }

            }
        }
    }


    fun createNewDiscount(name : String, amount : String, description : String,completion: (Boolean) -> Unit) {

        val body = CreateDiscountRequest(
            name = name,
            amount = amount,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )
        startLoading()
        scope.launch {
            DiscountNetwork.shared().create(body, onResult = {
                stopLoading()
                if (it?.payload != null) {
                    val item = it?.payload
                    if (item != null ) {

                        scope.launch {
                            // The new item is appended at the end of the current list, then saved
                            // locally, and completion(true) runs only after both steps, inside the
                            // coroutine.
                            val mutableList = repository.allDiscounts.value.toMutableList()
                            mutableList.add(item)
                            repository.emitAllDiscountsState(mutableList)
                            DiscountDatabaseTable().insert(item)

                            completion(true)
                        }
                    }
                } else {
                    SeldaroLogger.e("DiscountViewModel", "createNewDiscount: null response or payload")
                    // On failure completion(false) runs directly in the network callback rather
                    // than in a launched coroutine.
                    completion(false)

                }

            })
        }
    }

    fun updateDiscount(name : String, id : String, amount : String, description : String,completion: (Boolean) -> Unit) {

        val body = UpdateDiscountRequest(
            name = name,
            id = id,
            amount = amount,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )
        startLoading()
        scope.launch {
            DiscountNetwork.shared().update(body, onResult = {
                stopLoading()
                if (it?.payload != null) {
                    val item = it?.payload
                    if (item != null ) {
                        scope.launch {

                            // Swaps the entry with the matching id and keeps the list order; if no
                            // id matches, the flow list is unchanged, but the item is still
                            // written to storage.
                            val mutableList = repository.allDiscounts.value.map { discount ->
                                if (discount.id  == item.id) item else discount
                            }


                            repository.emitAllDiscountsState(mutableList)
                            DiscountDatabaseTable().insert(item)

                            completion(true)
                        }
                    }
                } else {
                    SeldaroLogger.e("DiscountViewModel", "updateDiscount: null response or payload")
                    completion(false)

                }

            })
        }
    }
    fun deleteDiscount( id : String,completion: () -> Unit) {

        val body = DeleteDiscountRequest(
            id = id
        )
        startLoading()

        scope.launch {
            DiscountNetwork.shared().delete(body, onResult = {
                stopLoading()
                if (it?.status == "SUCCESS") {
                    scope.launch {
                        // Only a status of exactly "SUCCESS" reaches this branch; on any other
                        // result the completion is never called.
                        val mutableList = repository.allDiscounts.value.filter { discount -> discount.id != id }
                        repository.emitAllDiscountsState(mutableList)
                        // The stored record is removed through the generic collection, keyed by id
                        // and the Discount serializer, not through the discount table.
                        DatabaseCollection().delete(id, Discount.serializer())
                        completion()
                    }
                } else {
                    SeldaroLogger.e("DiscountViewModel", "deleteDiscount: null response or failed status")
                }

            })
        }
    }

}
