/*
 * Groups delivery-tracking string constants: two API path prefixes and three other identifier
 * strings.
 */
package com.seldaro.core.feature.delivery.event

object DeliveryTrackingEvent {
    /**
     * Unlike publicApi, this path ends with a slash.
     */
    const val api = "/api/delivery-tracking/"
    const val publicApi = "/api/public/delivery-tracking"
    const val TRACK_BY_ORDER = "TRACK_BY_ORDER"
    const val LIST_BY_ORDER = "LIST_BY_ORDER"
    const val TRACK_BY_NUMBER = "track"
}
