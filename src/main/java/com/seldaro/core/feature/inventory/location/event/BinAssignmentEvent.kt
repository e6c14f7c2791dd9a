/*
 * Holds compile-time constants for the bin-assignment API path and action names; the private
 * constructor leaves the companion as their only access.
 */
package com.seldaro.core.feature.inventory.location.event

class BinAssignmentEvent private constructor() {
    companion object {
        const val api:String="/api/bin-assignment/"

        const val create: String ="create"
        const val update: String = "update"
        const val delete: String = "delete"
        const val listByLocation: String = "list-by-location"
        const val listByProduct: String = "list-by-product"
        const val retrieve: String = "get"
    }
}
