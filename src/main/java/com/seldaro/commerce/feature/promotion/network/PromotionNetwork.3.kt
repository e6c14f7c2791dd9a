package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.feature.promotion.network.CreatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.CreatePromoBannerResponse
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.DeletePromoBannerRequest
import com.seldaro.core.feature.promotion.network.DeletePromoBannerResponse
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerRequest
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerResponse
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Callback adapter over PromotionService: every operation is fire-and-forget on one shared scope
 * that lives as long as this instance, so requests may complete in any order.
 */
class PromotionNetwork : IPromotionNetwork {

    companion object {
        // Resolves the instance registered in the Koin root scope.
        fun shared(): PromotionNetwork = KoinPlatform.getKoin().get<PromotionNetwork>()
    }

    val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed request from cancelling this scope and every other in-flight
     * call. Dispatchers.Default means each onResult runs on a background thread, so UI callers
     * must switch threads themselves. An exception thrown by PromotionService goes to the handler,
     * not to the caller.
     */
    private val scope      = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PromotionNetwork"))

    override fun createBanner(request: CreatePromoBannerRequest, onResult: (CreatePromoBannerResponse) -> Unit) {
        // Returns at once; onResult is called at most once, and not at all if the service call
        // throws.
        scope.launch { onResult(PromotionService.createBanner(request)) }
    }

    override fun updateBanner(request: UpdatePromoBannerRequest, onResult: (UpdatePromoBannerResponse) -> Unit) {
        scope.launch { onResult(PromotionService.updateBanner(request)) }
    }

    override fun retrieveBanners(request: RetrievePromoBannerRequest, onResult: (RetrievePromoBannerResponse) -> Unit) {
        scope.launch { onResult(PromotionService.retrieveBanners(request)) }
    }

    override fun deleteBanner(request: DeletePromoBannerRequest, onResult: (DeletePromoBannerResponse) -> Unit) {
        scope.launch { onResult(PromotionService.deleteBanner(request)) }
    }

    override fun createPopup(request: CreatePopupPromotionRequest, onResult: (CreatePopupPromotionResponse) -> Unit) {
        scope.launch { onResult(PromotionService.createPopup(request)) }
    }

    override fun updatePopup(request: UpdatePopupPromotionRequest, onResult: (UpdatePopupPromotionResponse) -> Unit) {
        scope.launch { onResult(PromotionService.updatePopup(request)) }
    }

    override fun retrievePopups(request: RetrievePopupPromotionRequest, onResult: (RetrievePopupPromotionResponse) -> Unit) {
        scope.launch { onResult(PromotionService.retrievePopups(request)) }
    }

    override fun deletePopup(request: DeletePopupPromotionRequest, onResult: (DeletePopupPromotionResponse) -> Unit) {
        scope.launch { onResult(PromotionService.deletePopup(request)) }
    }

}
