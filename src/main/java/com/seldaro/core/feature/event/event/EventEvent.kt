/*
 * Groups event API path constants: a base path ending in a slash, plus action segments that can
 * follow it.
 */
package com.seldaro.core.feature.event.event

object EventEvent {
    const val api: String = "/api/event/"
    const val create: String = "create"
    const val delete: String = "delete"
    const val retrieve: String = "retrieve"
    const val rsvp: String = "rsvp"
    const val update: String = "update"
}
