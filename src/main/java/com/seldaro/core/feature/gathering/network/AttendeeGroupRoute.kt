/*
 * Holds compile-time string constants: the attendee-group API base path and a separate
 * slash-prefixed path segment for each group action.
 */
package com.seldaro.core.feature.gathering.network

object AttendeeGroupRoute {
    const val api = "/api/attendee-group"
    const val byGathering = "/gathering"
    const val create = "/create"
    const val addMembers = "/add-members"
    const val removeMembers = "/remove-members"
    const val update = "/update"
    const val delete = "/delete"
}
