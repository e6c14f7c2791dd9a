package com.seldaro.core.feature.marketplace.event

/** Events and API constants for the marketplace feature. */
object MarketplaceEvent {
    /**
     * Relative paths without a leading slash, unlike api; the cart actions nest under "cart".
     */
    const val CART        = "cart"
    const val CART_ADD    = "cart/add"
    const val CART_UPDATE = "cart/update"
    const val CART_REMOVE = "cart/remove"
    const val CART_CLEAR  = "cart/clear"
    const val CHECKOUT    = "checkout"
    const val ORDERS      = "orders"
    /** API base path (no version prefix). */
    const val api         = "/api/marketplace"
}
