/*
 * Defines compile-time string constants naming four offer events.
 */
package com.seldaro.core.feature.inventory.offer.event

class OfferEvent private constructor() {

    companion object {

        const val create = "CREATE_OFFER"
        const val update = "UPDATE_OFFER"
        const val retrieve = "RETRIEVE_OFFER"
        const val delete = "DELETE_OFFER"

        /**
         * Base API path for offer requests; it ends with a slash.
         */
        const val api = "/api/store/offer/"
    }
}
