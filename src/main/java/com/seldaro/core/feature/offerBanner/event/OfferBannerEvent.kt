/*
 * Groups the offer banner's API path and its four action names in a companion object of a class
 * that cannot be instantiated.
 */
package com.seldaro.core.feature.offerBanner.event

class OfferBannerEvent private constructor() {
    companion object {
        const val api = "/api/store/offer_banner/"

        const val retrieve = "RETRIEVE_OFFER_BANNER"
        const val create = "CREATE_OFFER_BANNER"
        const val update = "UPDATE_OFFER_BANNER"
        const val delete = "DELETE_OFFER_BANNER"
    }
}
