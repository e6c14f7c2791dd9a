package com.seldaro.commerce.feature.notification.repository

import com.seldaro.core.feature.notification.model.Notification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory store for banner notifications data lifecycle.
 */
class NotificationRepository {

    val notification: Any = Notification()

    /** Backing state for banners list. */
    private val _allBannersState = MutableStateFlow<List<Notification>>(mutableListOf())

    /** Exposes banners list. */
    val allBanners: StateFlow<List<Notification>>
        get() = _allBannersState

    /** Emits the banner list for downstream consumers. */
    suspend internal fun emitAllBanners(value: List<Notification>) {
        // StateFlow compares values by equals, so re-emitting a list with the same contents does
        // not reach collectors.
        _allBannersState.emit(value)
    }

    /** Backing state for selected banner. */
    private val _selectedBannerBannerState = MutableStateFlow(Notification())

    /** Exposes selected banner. */
    val selectedBanner: StateFlow<Notification>
        get() = _selectedBannerBannerState

    /** Emits the selected banner. */
    suspend internal fun emitSelectedBanner(value: Notification) {
        // A default Notification() is the selected value both at start and after clear.
        _selectedBannerBannerState.emit(value)
    }

    /** Backing state for selected banner media file. */
    private val _selectedBannerMediaFile = MutableStateFlow(Notification())

    /** Exposes selected media file. */
    val selectedBannerMediaFile: StateFlow<Notification>
        get() = _selectedBannerMediaFile

    /** Emits the selected media file. */
    suspend internal fun emitSelectedBannerMediaFile(value: Notification) {
        _selectedBannerMediaFile.emit(value)
    }

    /** Backing state for offer banners list. */
    private val _allOfferBannersState = MutableStateFlow<List<Notification>>(mutableListOf())

    /** Exposes offers banners list. */
    val mediaFiles: StateFlow<List<Notification>>
        get() = _allOfferBannersState

    /** Emits the banners offers list. */
    suspend internal fun emitAllOfferBanners(value: List<Notification>) {
        _allOfferBannersState.emit(value)
    }

    /** Clears all banner caches. */
    fun clear() {
        // Plain assignment lets clear run outside a coroutine. Each field returns to its initial
        // value, so collectors see an empty list or a default Notification rather than the
        // previous data.
        _allBannersState.value = mutableListOf()
        _selectedBannerBannerState.value = Notification()
        _selectedBannerMediaFile.value = Notification()
        _allOfferBannersState.value = mutableListOf()
    }
}
