/*
 * Holds the Business Config module's event names, including an all-currency retrieval event, and
 * its base API path as compile-time constants; the private constructor prevents instances.
 */
package com.seldaro.core.feature.businessConfig.event

/**
 * Event and API path constants for the Business Config module.
 */
class BusinessConfigEvent private constructor() {
    companion object {
        const val retrieve = "RETRIEVE_BUSINESS_CONFIGURATION"
        const val create = "CREATE_BUSINESS_CONFIGURATION"
        const val update = "UPDATE_BUSINESS_CONFIGURATION"
        const val delete = "DELETE_BUSINESS_CONFIGURATION"

        const val retrieve_ALL_CURRENCY = "RETRIEVE_ALL_CURRENCY"

        const val api = "/api/store/config/"
    }
}
