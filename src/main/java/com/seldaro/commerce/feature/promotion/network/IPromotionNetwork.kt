/*
 * Declares the network contract for promotional banners and popups, with create, retrieve, update
 * and delete for each. Every operation comes in two forms: a callback form that hands a nullable
 * response to onResult, and a suspend form that returns a Result. Both forms take the same request
 * type and produce the same response type.
 */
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

interface IPromotionNetwork {
    /**
     * Callback forms report through onResult, and its nullable parameter admits null in place of a
     * response, so callers must handle that case.
     */
    fun retrieveBanners(
        request: RetrievePromoBannerRequest,
        onResult: (RetrievePromoBannerResponse?) -> Unit
    )

    fun createBanner(request: CreatePromoBannerRequest, onResult: (CreatePromoBannerResponse?) -> Unit)

    fun updateBanner(request: UpdatePromoBannerRequest, onResult: (UpdatePromoBannerResponse?) -> Unit)

    fun deleteBanner(request: DeletePromoBannerRequest, onResult: (DeletePromoBannerResponse?) -> Unit)

    /**
     * Popup operations mirror the banner set one for one, each with its own request and response
     * types.
     */
    fun retrievePopups(
        request: RetrievePopupPromotionRequest,
        onResult: (RetrievePopupPromotionResponse?) -> Unit
    )

    fun createPopup(request: CreatePopupPromotionRequest, onResult: (CreatePopupPromotionResponse?) -> Unit)

    fun updatePopup(request: UpdatePopupPromotionRequest, onResult: (UpdatePopupPromotionResponse?) -> Unit)

    fun deletePopup(request: DeletePopupPromotionRequest, onResult: (DeletePopupPromotionResponse?) -> Unit)

    /**
     * Result lets a failure carry its exception, unlike the bare null of the callback forms;
     * callers unwrap it with getOrNull, fold or onFailure.
     */
    suspend fun createBannerAsync(request: CreatePromoBannerRequest): Result<CreatePromoBannerResponse>

    suspend fun updateBannerAsync(request: UpdatePromoBannerRequest): Result<UpdatePromoBannerResponse>

    suspend fun retrieveBannersAsync(request: RetrievePromoBannerRequest): Result<RetrievePromoBannerResponse>

    suspend fun deleteBannerAsync(request: DeletePromoBannerRequest): Result<DeletePromoBannerResponse>

    /**
     * Popup suspend variants follow the same Result convention as the banner ones above.
     */
    suspend fun createPopupAsync(request: CreatePopupPromotionRequest): Result<CreatePopupPromotionResponse>

    suspend fun updatePopupAsync(request: UpdatePopupPromotionRequest): Result<UpdatePopupPromotionResponse>

    suspend fun retrievePopupsAsync(request: RetrievePopupPromotionRequest): Result<RetrievePopupPromotionResponse>

    /**
     * Each callback method in this interface has exactly one suspend counterpart with the matching
     * request type, eight of each.
     */
    suspend fun deletePopupAsync(request: DeletePopupPromotionRequest): Result<DeletePopupPromotionResponse>
}
