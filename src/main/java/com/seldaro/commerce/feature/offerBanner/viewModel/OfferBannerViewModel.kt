/*
 * Loads the offer banners of one business, first from the local database table and then from the
 * network, and publishes them through the shared repository's StateFlows. retrieve() shows stored
 * rows first, then replaces them with the network payload and saves that payload. loadMedia looks
 * a banner up in the loaded list and falls back to a single-banner network fetch. Each emission
 * runs in a coroutine on the inherited scope, because the repository's emit functions suspend.
 */
package com.seldaro.commerce.feature.offerBanner.viewModel

import com.seldaro.commerce.feature.offerBanner.network.OfferBannerNetwork
import com.seldaro.commerce.feature.offerBanner.repository.OfferBannerRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.core.feature.offerBanner.network.OfferBannerRetrieveRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.offerBanner.OfferBannerDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class OfferBannerViewModel(
    private val repository: OfferBannerRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get(),
    val business: Business,
) : AppViewModel() {

    val allData: StateFlow<List<OfferBanner>> get() = repository.allBanners
    val mediaFile: StateFlow<OfferBanner> get() = repository.selectedBannerMediaFile

    fun find(featureObjectId: String): String {
        // Matches on id or on uniqueId as text and returns that banner's fileUrl, or an empty
        // string when no banner matches.
        return this.allData.value.find { it.id == featureObjectId || it.uniqueId.toString() == featureObjectId }?.fileUrl
            ?: ""
    }

    /**
     * Emits the loaded banner whose id or uniqueId matches; when none is loaded, fetches by id.
     */
    fun loadMedia(id: String) {
        val match = allData.value.find { it.id == id || it.uniqueId.toString() == id }
        if (match == null) {
            retrieveFor(id)
        } else {
            scope.launch {
                repository.emitSelectedBannerMediaFile(match)
            }
        }
    }

    private fun retrieveFor(id: String, onCompleting: (OfferBanner) -> Unit = {}) {

        val businessId = business.id
        // With no business id no request is sent, so mediaFile keeps its previous value.
        if (businessId.isEmpty()) return

        val request = OfferBannerRetrieveRequest(businessId, id)
        OfferBannerNetwork.shared().retrieve(request = request) { response ->

            if (response?.payload.isNullOrEmpty()) {
                SeldaroLogger.e("OfferBannerViewModel", "retrieveFor: null or empty payload")
            } else {
                scope.launch {
                    // Only the first payload entry is used, and onCompleting receives that same
                    // banner after the emit.
                    repository.emitSelectedBannerMediaFile(response?.payload!!.first())
                    onCompleting(response.payload!!.first())
                }
            }
        }
    }

    fun retrieve() {
        loadFromStorage()

        val businessId = business.id
        if (businessId.isEmpty()) return

        val request = OfferBannerRetrieveRequest(businessId)
        OfferBannerNetwork.shared().retrieve(request = request) { response ->
            if (response?.payload.isNullOrEmpty()) {
                SeldaroLogger.e("OfferBannerViewModel", "retrieve: null or empty payload")
            } else {
                scope.launch {
                    // A non-empty network payload replaces whatever loadFromStorage emitted; an
                    // empty one leaves the stored list in place.
                    repository.emitAllBannersState(response?.payload!!)
                    // save to db
                    OfferBannerDatabaseTable().insert(response.payload!!)
                }
            }
        }
    }

    private fun loadFromStorage() {
        OfferBannerDatabaseTable().retrieve(businessId = business.id) { data ->
            scope.launch {
                repository.emitAllBannersState(data)
            }
        }
    }
}
