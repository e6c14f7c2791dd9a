/*
 * Holds the public storefront base path and five section name strings as compile-time constants.
 */
package com.seldaro.core.feature.storefront.event

object StorefrontEvent {

    const val api = "/api/public/storefront"

    const val FEATURED = "featured"
    const val STORES = "stores"
    const val CATEGORIES = "categories"
    const val PRODUCTS = "products"
    const val SEARCH = "search"
}
