/*
 * Groups string constants for product offers, a path prefix and four event names, with a private
 * constructor so no instance exists.
 */
package com.seldaro.core.feature.inventory.offers.event

class InventoryOffersEvent private constructor() {

    companion object {

        const val api = "api/inventory/offer/"

        const val create = "CREATE_PRODUCT_OFFER"

        const val retrieve = "RETRIEVE_PRODUCT_OFFER"

        const val update = "UPDATE_PRODUCT_OFFER"

        const val delete = "DELETE_PRODUCT_OFFER"
    }
}
