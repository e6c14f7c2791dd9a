/*
 * Implements the offer state contract with one private mutable flow behind each exposed StateFlow.
 * Apart from clear, the internal suspend emit functions are the only way to write. The two
 * single-offer streams start from a default Offer() rather than null, so observers always receive
 * an object. clear puts back exactly these starting values.
 */
package com.seldaro.commerce.feature.inventory.offer.repository

import com.seldaro.core.feature.inventory.offer.model.Offer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class OfferRepository : IOfferRepository {
    private val _allBannersState = MutableStateFlow<List<Offer>>(ArrayList())
    override val allBanners: StateFlow<List<Offer>> = _allBannersState
    internal suspend fun emitAllBannersState(value: List<Offer>) {
        _allBannersState.emit(value)
    }

    /**
     * This stream is never null, so "no selection" is a blank Offer().
     */
    private val _selectedBannerBannerState = MutableStateFlow(Offer())
    override val selectedBanner: StateFlow<Offer> = _selectedBannerBannerState
    internal suspend fun emitSelectedBannerBannerState(value: Offer) {
        _selectedBannerBannerState.emit(value)
    }

    private val _selectedBannerMediaFile = MutableStateFlow(Offer())
    override val selectedBannerMediaFile: StateFlow<Offer> = _selectedBannerMediaFile
    internal suspend fun emitSelectedBannerMediaFile(value: Offer) {
        _selectedBannerMediaFile.emit(value)
    }

    /**
     * Backs mediaFiles despite its name, and emitOfferLiveData is the function that writes to that
     * stream.
     */
    private val _offerLiveData = MutableStateFlow<List<Offer>>(ArrayList())
    override val mediaFiles: StateFlow<List<Offer>> = _offerLiveData
    internal suspend fun emitOfferLiveData(value: List<Offer>) {
        _offerLiveData.emit(value)
    }

    /**
     * Sets values directly, so it needs no coroutine. Both single-offer streams go back to a fresh
     * Offer().
     */
    override fun clear() {
        _allBannersState.value = emptyList()
        _selectedBannerBannerState.value = Offer()
        _selectedBannerMediaFile.value = Offer()
        _offerLiveData.value = emptyList()
    }
}
