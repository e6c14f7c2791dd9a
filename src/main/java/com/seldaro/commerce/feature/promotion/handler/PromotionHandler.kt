/*
 * Keeps promotion banner and popup lists in the repository's state flows in step with server
 * calls. Each public method sends a request through PromotionNetwork. When the response has a
 * payload or a success status, its callback launches a coroutine on this handler's scope, which
 * rebuilds the list from the flow's current value and emits it back. Creates, updates and deletes
 * of one kind queue behind that kind's mutex, so their read-modify-write cycles don't interleave.
 * Failures are only logged, and callers see results through the exposed StateFlows or the creation
 * callbacks.
 */
package com.seldaro.commerce.feature.promotion.handler

import com.seldaro.commerce.feature.promotion.network.PromotionNetwork
import com.seldaro.commerce.feature.promotion.repository.PromotionRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.promotion.model.PopupPromotion
import com.seldaro.core.feature.promotion.model.PromoBanner
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.DeletePromoBannerRequest
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerRequest
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PromotionHandler {

    /**
     * Both dependencies are resolved from SeldaroKoin when the handler is constructed, so they
     * must be registered there before this class is created.
     */
    private val repository: PromotionRepository = SeldaroKoin.get<PromotionRepository>()
    private val network: PromotionNetwork = SeldaroKoin.get<PromotionNetwork>()
    private val bannerMutex = Mutex()
    private val popupMutex = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later launch. Work
     * runs on Dispatchers.Default, and uncaught exceptions go to the handler from SeldaroScope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PromotionHandler")
    )
    /**
     * These getters read the repository's flows on each access, so the handler caches no list or
     * selection of its own.
     */
    val allBanners: StateFlow<List<PromoBanner>> get() = repository.allBanners
    val selectedBanner: StateFlow<PromoBanner?> get() = repository.selectedBanner
    val allPopups: StateFlow<List<PopupPromotion>> get() = repository.allPopups
    val selectedPopup: StateFlow<PopupPromotion?> get() = repository.selectedPopup

    /**
     * An empty businessId returns before any request is made. The empty default position is sent
     * unchanged.
     */
    fun retrieveBanners(businessId: String, position: String = "") {
        if (businessId.isEmpty()) return
        network.retrieveBanners(RetrievePromoBannerRequest(businessId = businessId, position = position)) { res ->
            if (res?.payload.isNullOrEmpty().not()) {
                scope.launch { repository.emitAllBannersState(res!!.payload!!) }
            } else SeldaroLogger.e("PromotionHandler", "retrieveBanners: null or empty payload")
        }
    }

    fun createBanner(request: CreatePromoBannerRequest) {
        network.createBanner(request) { res ->
            if (res?.payload != null) {
                scope.launch {
                    bannerMutex.withLock {
                        // The list is copied from the flow's current value inside the lock, so a
                        // concurrent update or delete can't be overwritten by a stale copy.
                        val updated = repository.allBanners.value.toMutableList()
                        // New banners go to the front: [A, B] becomes [N, A, B].
                        updated.add(0, res.payload!!)
                        repository.emitAllBannersState(updated)
                    }
                    // This runs after the lock is released and on a Default dispatcher thread, so
                    // a listener that touches UI has to switch threads itself.
                    onBannerCreated?.invoke(res.payload!!)
                }
            } else SeldaroLogger.e("PromotionHandler", "createBanner: null payload")
        }
    }

    fun updateBanner(request: UpdatePromoBannerRequest) {
        network.updateBanner(request) { res ->
            if (res?.payload != null) {
                scope.launch {
                    bannerMutex.withLock {
                        val updated = repository.allBanners.value.toMutableList()
                        // Entries are matched by the id returned in the response. If no entry
                        // matches, the index is -1 and the unchanged list is still emitted.
                        val index = updated.indexOfFirst { it.id == res.payload!!.id }
                        if (index >= 0) updated[index] = res.payload!!
                        repository.emitAllBannersState(updated)
                    }
                }
            } else SeldaroLogger.e("PromotionHandler", "updateBanner: null payload")
        }
    }

    fun deleteBanner(id: String, businessId: String) {
        network.deleteBanner(DeletePromoBannerRequest(id = id, businessId = businessId)) { res ->
            if (res?.status == "SUCCESS") {
                scope.launch {
                    bannerMutex.withLock {
                        // The filter uses the id argument, not anything in the response, and
                        // removes every entry that has that id.
                        val updated = repository.allBanners.value.filter { it.id != id }
                        repository.emitAllBannersState(updated)
                    }
                }
            } else SeldaroLogger.e("PromotionHandler", "deleteBanner: failed")
        }
    }

    fun selectBanner(banner: PromoBanner) {
        // The selection is emitted asynchronously, so reading selectedBanner right after this call
        // may still return the old value.
        scope.launch { repository.emitSelectedBannerState(banner) }
    }

    fun retrievePopups(businessId: String, triggerType: String = "") {
        if (businessId.isEmpty()) return
        // This works like retrieveBanners, with triggerType in place of position.
        network.retrievePopups(RetrievePopupPromotionRequest(businessId = businessId, triggerType = triggerType)) { res ->
            if (res?.payload.isNullOrEmpty().not()) {
                scope.launch { repository.emitAllPopupsState(res!!.payload!!) }
            } else SeldaroLogger.e("PromotionHandler", "retrievePopups: null or empty payload")
        }
    }

    fun createPopup(request: CreatePopupPromotionRequest) {
        network.createPopup(request) { res ->
            if (res?.payload != null) {
                scope.launch {
                    // Popups have their own mutex, so banner and popup edits never wait on each
                    // other.
                    popupMutex.withLock {
                        val updated = repository.allPopups.value.toMutableList()
                        updated.add(0, res.payload!!)
                        repository.emitAllPopupsState(updated)
                    }
                    onPopupCreated?.invoke(res.payload!!)
                }
            } else SeldaroLogger.e("PromotionHandler", "createPopup: null payload")
        }
    }

    fun updatePopup(request: UpdatePopupPromotionRequest) {
        network.updatePopup(request) { res ->
            if (res?.payload != null) {
                scope.launch {
                    popupMutex.withLock {
                        val updated = repository.allPopups.value.toMutableList()
                        val index = updated.indexOfFirst { it.id == res.payload!!.id }
                        if (index >= 0) updated[index] = res.payload!!
                        repository.emitAllPopupsState(updated)
                    }
                }
            } else SeldaroLogger.e("PromotionHandler", "updatePopup: null payload")
        }
    }

    fun deletePopup(id: String, businessId: String) {
        network.deletePopup(DeletePopupPromotionRequest(id = id, businessId = businessId)) { res ->
            if (res?.status == "SUCCESS") {
                scope.launch {
                    popupMutex.withLock {
                        val updated = repository.allPopups.value.filter { it.id != id }
                        repository.emitAllPopupsState(updated)
                    }
                }
            } else SeldaroLogger.e("PromotionHandler", "deletePopup: failed")
        }
    }

    fun selectPopup(popup: PopupPromotion) {
        scope.launch { repository.emitSelectedPopupState(popup) }
    }

    /**
     * These callbacks are read when each create completes, so setting one affects only later
     * completions. Null means no notification.
     */
    var onBannerCreated: ((PromoBanner) -> Unit)? = null
    var onPopupCreated: ((PopupPromotion) -> Unit)? = null

    companion object {
        /**
         * This returns whatever instance SeldaroKoin provides for PromotionHandler.
         */
        fun shared(): PromotionHandler = SeldaroKoin.get()
    }
}
