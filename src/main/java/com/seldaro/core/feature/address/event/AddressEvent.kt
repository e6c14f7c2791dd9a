/*
 * Holds string constants for address operations: a base API path, four action names and a
 * FIND_PIN_CODE key.
 */
package com.seldaro.core.feature.address.event

/**
 * The private constructor blocks instances, so these values are reached through the companion.
 */
class AddressEvent private constructor() {
    companion object {
        const val api: String = "/api/address/"
        const val create: String = "create"
        const val update: String = "update"
        const val delete: String = "delete"
        const val retrieve: String = "retrieve"

        const val FIND_PIN_CODE = "FIND_PIN_CODE"
    }
}
