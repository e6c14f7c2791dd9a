/*
 * Keeps the current promotion banners and popups, plus one selected item of each kind, in four
 * MutableStateFlows that are published read-only as StateFlows. Only code in the same module can
 * write, through the internal suspend emit functions, while clear() resets every flow to an empty
 * list or a default-constructed model.
 */
package com.seldaro.commerce.feature.promotion.repository

import com.seldaro.core.feature.promotion.model.PopupPromotion
import com.seldaro.core.feature.promotion.model.PromoBanner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PromotionRepository {
    private val _allBannersState = MutableStateFlow<List<PromoBanner>>(ArrayList())
    private val _selectedBannerState = MutableStateFlow(PromoBanner())
    private val _allPopupsState = MutableStateFlow<List<PopupPromotion>>(ArrayList())
    private val _selectedPopupState = MutableStateFlow(PopupPromotion())

    val allBanners: StateFlow<List<PromoBanner>> get() = _allBannersState
    val selectedBanner: StateFlow<PromoBanner> get() = _selectedBannerState
    val allPopups: StateFlow<List<PopupPromotion>> get() = _allPopupsState
    val selectedPopup: StateFlow<PopupPromotion> get() = _selectedPopupState

    /**
     * A MutableStateFlow emit never actually suspends, and a value equal to the current one is
     * dropped, so re-emitting an equal list notifies no collector.
     */
    internal suspend fun emitAllBannersState(value: List<PromoBanner>) = _allBannersState.emit(value)
    internal suspend fun emitSelectedBannerState(value: PromoBanner) = _selectedBannerState.emit(value)
    internal suspend fun emitAllPopupsState(value: List<PopupPromotion>) = _allPopupsState.emit(value)
    internal suspend fun emitSelectedPopupState(value: PopupPromotion) = _selectedPopupState.emit(value)
    /**
     * Sets .value directly, so it needs no coroutine and can be called from ordinary code.
     */
    fun clear() {
        _allBannersState.value = ArrayList()
        _selectedBannerState.value = PromoBanner()
        _allPopupsState.value = ArrayList()
        _selectedPopupState.value = PopupPromotion()
    }


}
