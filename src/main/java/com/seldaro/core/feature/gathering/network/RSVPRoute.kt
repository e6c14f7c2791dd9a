/*
 * Constant paths for RSVP requests: api holds the base path, and each other constant is one
 * segment starting with a slash.
 */
package com.seldaro.core.feature.gathering.network

object RSVPRoute {
    const val api = "/api/rsvp"
    const val respond = "/respond"
    const val bulkRespond = "/bulk-respond"
    const val update = "/update"
    const val my = "/my"
    const val byEvent = "/event"
    const val byGathering = "/gathering"
}
