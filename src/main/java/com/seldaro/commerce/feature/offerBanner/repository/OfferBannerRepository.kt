/*
 * Holds offer banner state in three StateFlows: the full banner list, a selected banner and a
 * banner picked for media display, each exposed read-only. Writes go through the internal suspend
 * emit functions, and clear() resets all three to empty values.
 */
package com.seldaro.commerce.feature.offerBanner.repository

import com.seldaro.core.feature.offerBanner.model.OfferBanner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

public class OfferBannerRepository {
    private val _allBannersState = MutableStateFlow<List<OfferBanner>>(mutableListOf())
    public val allBanners: StateFlow<List<OfferBanner>> get() = _allBannersState

    private val _selectedBannerState = MutableStateFlow(OfferBanner())
    public val selectedBanner: StateFlow<OfferBanner> get() = _selectedBannerState

    private val _selectedBannerMediaFile = MutableStateFlow(OfferBanner())
    public val selectedBannerMediaFile: StateFlow<OfferBanner> get() = _selectedBannerMediaFile

    internal suspend fun emitAllBannersState(value: List<OfferBanner>) {
        _allBannersState.emit(value)
    }

    internal suspend fun emitSelectedBannerState(value: OfferBanner) {
        _selectedBannerState.emit(value)
    }

    internal suspend fun emitSelectedBannerMediaFile(value: OfferBanner) {
        _selectedBannerMediaFile.emit(value)
    }

    ////---------------------------------/*/*---          clear all field        *---*/*/---------------------------------
    public fun clear() {
        // Assigning value directly lets clear() run outside a coroutine; collectors then see the
        // empty list and default banners.
        _allBannersState.value = listOf()
        _selectedBannerState.value = OfferBanner()
        _selectedBannerMediaFile.value = OfferBanner()
    }
}
