/*
 * Holds compile-time path strings for the seating API: one base path and eight action segments.
 */
package com.seldaro.core.feature.gathering.feature.seating.network

object SeatingRoute {
    /**
     * The base has no trailing slash, while each segment below begins with one.
     */
    const val api = "/api/gathering/seating"
    const val create = "/create"
    const val retrieve = "/retrieve"
    const val update = "/update"
    const val delete = "/delete"
    const val byGathering = "/gathering"
    const val byEvent = "/event"
    const val assignAttendee = "/assign"
    const val unassignAttendee = "/unassign"
}
