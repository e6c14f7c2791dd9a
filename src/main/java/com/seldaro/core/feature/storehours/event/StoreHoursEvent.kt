/*
 * Holds the store hours API path and the names of its four CRUD operations.
 */
package com.seldaro.core.feature.storehours.event

object StoreHoursEvent {
    const val api = "/api/store/hours/"

    const val CREATE = "CREATE"
    const val RETRIEVE = "RETRIEVE"
    const val UPDATE = "UPDATE"
    const val DELETE = "DELETE"
}
