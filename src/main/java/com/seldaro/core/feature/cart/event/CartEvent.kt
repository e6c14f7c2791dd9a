package com.seldaro.core.feature.cart.event

/**
 * The value string, not the constant name, identifies each event, so renaming a constant leaves
 * its value unchanged.
 */
enum class CartEvent(val value: String) {
    generateCustomerInvoice("GENERATE_CUSTOMER_INVOICE"),
    retriveSingleInvoice("RETRIVE_SINGLE_INVOICE"),
    retrieve("RETRIEVE_INVOICE");

    /**
     * api ends with a slash and segments have none, so api + add gives "/api/cart/add".
     */
    companion object {
        /**
         * Base API path for cart endpoints.
         */
        const val api = "/api/cart/"

        /**
         * Path segment for adding an item to the cart.
         */
        const val add = "add"

        /**
         * Path segment for retrieving cart details.
         */
        const val retrieveCart = "retrieve"

        /**
         * Path segment for updating a cart item.
         */
        const val update = "update"

        /**
         * Path segment for removing an item from the cart.
         */
        const val remove = "remove"

        /**
         * Path segment for clearing all items from the cart.
         */
        const val clear = "clear"

        /**
         * Path segment for retrieving cart totals.
         */
        const val total = "total"
    }
}
