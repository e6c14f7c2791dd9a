/*
 * Constant URL path segments for attendee endpoints: one api base and seven further segments, each
 * beginning with a slash.
 */
package com.seldaro.core.feature.gathering.network

object AttendeeRoute {
    const val api = "/api/attendee"
    const val create = "/create"
    const val update = "/update"
    const val delete = "/delete"
    const val retrieve = "/retrieve"
    const val byGathering = "/gathering"
    const val bulkCreate = "/bulk-create"
    const val importContacts = "/import-contacts"
}
