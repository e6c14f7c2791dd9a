/*
 * Holds the special-hours API path and the names of its four create, retrieve, update and delete
 * operations.
 */
package com.seldaro.core.feature.storehours.event

object SpecialHoursEvent {
    const val api = "/api/store/special-hours/"

    const val CREATE = "CREATE"
    const val RETRIEVE = "RETRIEVE"
    const val UPDATE = "UPDATE"
    const val DELETE = "DELETE"
}
