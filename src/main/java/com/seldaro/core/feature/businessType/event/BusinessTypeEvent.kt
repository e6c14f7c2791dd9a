/*
 * Holds the business-type API path and the event names for its create, retrieve, update and delete
 * operations, reached only through the companion.
 */
package com.seldaro.core.feature.businessType.event

class BusinessTypeEvent private constructor() {
    companion object {
        const val api         = "/api/store/type/"
        const val create      = "CREATE_BUSINESS_TYPE"
        const val retrieve    = "RETRIEVE_BUSINESS_TYPE"
        const val update      = "UPDATE_BUSINESS_TYPE"
        const val delete      = "DELETE_BUSINESS_TYPE"
    }
}
