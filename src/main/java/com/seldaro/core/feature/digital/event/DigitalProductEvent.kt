/*
 * Route path constants for the digital product feature: a base API path plus relative segments for
 * product operations and, under /delivery, for delivery records and download tracking.
 */
package com.seldaro.core.feature.digital.event

object DigitalProductEvent {
    const val api: String = "/api/digital"
    const val create: String = "/create"
    const val retrieve: String = "/retrieve"
    const val retrieveAll: String = "/retrieve_all"
    const val update: String = "/update"
    const val delete: String = "/delete"
    const val deliver: String = "/deliver"
    const val retrieveDelivery: String = "/delivery/retrieve"
    const val retrieveAllDeliveries: String = "/delivery/retrieve_all"
    const val recordDownload: String = "/delivery/download"
}
