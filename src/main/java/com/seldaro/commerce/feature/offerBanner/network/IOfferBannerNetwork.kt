/*
 * Contract for fetching offer banners: retrieve sends a request and passes the response, or null,
 * to onResult.
 */
package com.seldaro.commerce.feature.offerBanner.network

import com.seldaro.core.feature.offerBanner.network.OfferBannerRetrieveRequest
import com.seldaro.core.feature.offerBanner.network.OfferBannerRetrieveResponse

interface IOfferBannerNetwork {
    fun retrieve(request: OfferBannerRetrieveRequest, onResult: (OfferBannerRetrieveResponse?) -> Unit)
}
