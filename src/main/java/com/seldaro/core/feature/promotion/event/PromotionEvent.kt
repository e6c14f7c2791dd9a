/*
 * Holds the promotion API path and string event names for creating, updating, deleting and
 * retrieving banners and popups.
 */
package com.seldaro.core.feature.promotion.event

/**
 * The private constructor allows no instances, so the constants are read through the class name.
 */
class PromotionEvent private constructor() {
    companion object {
        const val api = "/api/promotion/"
        const val createBanner = "CREATE_PROMO_BANNER"
        const val updateBanner = "UPDATE_PROMO_BANNER"
        const val deleteBanner = "DELETE_PROMO_BANNER"
        const val retrieveBanners = "RETRIEVE_PROMO_BANNERS"
        const val createPopup = "CREATE_POPUP_PROMOTION"
        const val updatePopup = "UPDATE_POPUP_PROMOTION"
        const val retrievePopups = "RETRIEVE_POPUP_PROMOTIONS"
        const val deletePopup = "DELETE_POPUP_PROMOTION"
    }
}
