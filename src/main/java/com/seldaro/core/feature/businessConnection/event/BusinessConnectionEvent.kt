/*
 * Holds the business-connection API path and the event names for create, update, delete, accept,
 * reject and retrieve; the private constructor means only the companion constants are used.
 */
package com.seldaro.core.feature.businessConnection.event

class BusinessConnectionEvent private constructor() {
    companion object {
        const val api = "/api/store/"
        const val create    = "CREATE_BUSINESS_CONNECTION"
        const val update    = "UPDATE_BUSINESS_CONNECTION"
        const val delete    = "DELETE_BUSINESS_CONNECTION"

        const val accept    = "ACCEPT_BUSINESS_CONNECTION"
        const val reject    = "REJECT_BUSINESS_CONNECTION"
		const val retrieve = "RETRIEVE_BUSINESS_CONNECTION"
    }
}
