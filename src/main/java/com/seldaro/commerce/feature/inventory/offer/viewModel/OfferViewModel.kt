/*
 * Loads, refreshes and edits the offers of one business in the store currently selected in
 * BusinessStoreRepository, publishing every result through OfferRepository's StateFlows for the UI
 * to observe. Reads show the local table first and then replace it with the backend list. Create,
 * update and delete go to OfferNetwork first, and only a successful response is applied to the
 * in-memory list and then written to or removed from storage. Network callbacks launch new
 * coroutines on scope before emitting. Store and user ids are read when each request is built, so
 * they follow whichever store is selected at that moment.
 */
package com.seldaro.commerce.feature.inventory.offer.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.offer.network.OfferNetwork
import com.seldaro.commerce.feature.inventory.offer.repository.OfferRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.feature.inventory.offer.network.CreateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferRequest
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferRequest
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.inventory.offer.OfferDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The business is fixed for the life of the view model, and an empty business id stops both
 * backend reads.
 */
class OfferViewModel constructor(
    private val repository: OfferRepository = KoinPlatform.getKoin().get<OfferRepository>(),
    val business: Business,
) : AppViewModel() {
    /**
     * Resolved once from Koin, but selectedStore.value is read again for every request rather than
     * cached.
     */
    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().get<BusinessStoreRepository>()

    // reactives
    val allData: StateFlow<List<Offer>> get() = repository.allBanners
    val mediaFile: StateFlow<Offer?> get() = repository.selectedBannerMediaFile

    /**
     * Matches either the id or the string form of uniqueId, so "42" finds an offer whose uniqueId
     * is 42 even when its id differs. It returns "" when the list is empty, nothing matches or the
     * fileUrl is null.
     */
    fun find(featureObjectId: String) =
        allData.value.firstOrNull { it.id == featureObjectId || it.uniqueId.toString() == featureObjectId }?.fileUrl ?: ""

    fun loadMedia(id: String) {
        // With a loaded list, the offer matching the id is emitted as the selected media;
        // otherwise it is retrieved by id.
        if (allData.value.isNotEmpty()) {
            // let returns the launched Job, which is never null, so retrieveFor runs here only
            // when no offer in the loaded list matches.
            allData.value.firstOrNull { it.id == id || it.uniqueId.toString() == id }?.let {
                scope.launch {
                    repository.emitSelectedBannerMediaFile(it)
                }
            } ?: retrieveFor(id)
        } else {
            retrieveFor(id)
        }
    }

    /**
     * Only the first payload element is used. completion is never invoked when the response is
     * null or empty, and neither is anything else, because the method returns early on an empty
     * business id.
     */
    private fun retrieveFor(id: String, completion: (Offer) -> Unit = {}) {
        if (business.id.isEmpty()) return
        val request = RetrieveOfferRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            featureObjectId = id
        )
        scope.launch {
            OfferNetwork.shared().retrieve(request) { resp ->
                if (resp != null && resp.payload.isNotEmpty()) {
                    scope.launch {
                        repository.emitSelectedBannerMediaFile(resp.payload.first())
                        completion.invoke(resp.payload.first())
                    }
                } else {
                    SeldaroLogger.e("OfferViewModel", "retrieveFor: null or empty payload")
                }
            }
        }
    }

    /**
     * The stored list is emitted even when the business id is empty. Only the backend refresh is
     * skipped in that case.
     */
    fun retrieve() {
        // 1 Local storage first
        loadFromStorage()

        // 2 Backend refresh
        if (business.id.isEmpty()) return

        val requestData = RetrieveOfferRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id
        )
        scope.launch {
            OfferNetwork.shared().retrieve(requestData) { resp ->
                if (resp != null && resp.payload.isNotEmpty()) {
                    scope.launch {
                        repository.emitAllBannersState(resp.payload)
                        // A non-empty backend payload replaces the whole list and is written to
                        // the table. An empty one leaves the stored list on screen.
                        OfferDatabaseTable().insert(resp.payload)
                    }
                } else {
                    SeldaroLogger.e("OfferViewModel", "retrieve: null or empty payload")
                }
            }
        }
    }

    private fun loadFromStorage() {
        // Stored offers are keyed by business id, and the callback emits them on scope.
        OfferDatabaseTable().retrieve(business.id) { stored ->
            scope.launch {
                repository.emitAllBannersState(stored)
            }
        }
    }

    // ---------------- Create ----------------
    fun create(
        name: String,
        offerAmount: String,
        minimumAmount: String,
        description: String,
        completion: (Boolean) -> Unit
    ) {
        val body = CreateOfferRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId,
            name = name,
            offerAmount = offerAmount,
            minimumAmount = minimumAmount,
            description = description
        )
        startLoading()
        scope.launch {
            OfferNetwork.shared().create(body) { resp ->
                stopLoading()
                val offer = resp?.payload
                // Success requires a payload whose id is neither null nor empty. The offer is
                // appended to a copy of the current list, and duplicates are not checked.
                if (offer != null && offer.id.isNullOrEmpty().not()) {
                    scope.launch {
                        val list = repository.allBanners.value.toMutableList()
                        list.add(offer)
                        repository.emitAllBannersState(list)

                        OfferDatabaseTable().insert(offer)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("OfferViewModel", "create: null response or payload")
                    // On failure completion(false) runs directly in the network callback, not in a
                    // new coroutine.
                    completion(false)
                }
            }
        }
    }

    // ---------------- Update ----------------
    fun update(
        name: String,
        id: String,
        offerAmount: String,
        minimumAmount: String,
        description: String,
        completion: (Boolean) -> Unit,
    ) {
        val body = UpdateOfferRequest(
            name = name,
            id = id,
            offerAmount = offerAmount,
            minimumAmount = minimumAmount,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )

        startLoading()
        scope.launch {
            OfferNetwork.shared().update(body) { resp ->
                stopLoading()
                val offer = resp?.payload
                if (offer != null && offer.id.isNullOrEmpty().not()) {
                    scope.launch {
                        val updatedBanner = offer
                        // Offers are replaced by id match. If the id is not in the list, the list
                        // emitted is unchanged, but the offer is still inserted into the table.
                        val updatedList = repository.allBanners.value.map {
                            if (it.id == updatedBanner.id) updatedBanner else it
                        }
                        repository.emitAllBannersState(updatedList)

                        OfferDatabaseTable().insert(offer)
                        completion(true)
                    }
                } else {
                    SeldaroLogger.e("OfferViewModel", "update: null response or payload")
                    completion(false)
                }
            }
        }
    }

    // ---------------- Delete ----------------
    fun deleteOffer(id: String, completion: () -> Unit) {
        // Only the id is sent. The business and store are not part of the delete request.
        val body = DeleteOfferRequest(id)
        startLoading()
        scope.launch {
            OfferNetwork.shared().delete(body) { resp ->
                stopLoading()
                resp.let {
                    // Only an exact "SUCCESS" status counts, and a null response also falls to the
                    // else branch. completion therefore runs only after a successful delete.
                    if (resp?.status == "SUCCESS") {
                        scope.launch {
                            val newList = repository.allBanners.value.filter { it.id != id }
                            repository.emitAllBannersState(newList)
                            // The offer is removed from storage by id after the in-memory list has
                            // been filtered and emitted.
                            DatabaseCollection().delete(id, Offer.serializer())
                            completion()
                        }
                    } else {
                        SeldaroLogger.e("OfferViewModel", "deleteOffer: null response or failed status")
                    }
                }
            }
        }
    }
}
