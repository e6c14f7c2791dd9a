/*
 * Holds gathering-event path strings: one base path and six action segments, each beginning with a
 * slash.
 */
package com.seldaro.core.feature.gathering.network

object GatheringEventRoute {
    const val api         = "/api/gathering-event"
    const val retrieve    = "/retrieve"
    const val byGathering = "/gathering"
    const val create      = "/create"
    const val update      = "/update"
    const val delete      = "/delete"
    const val attendees   = "/attendees"
}
