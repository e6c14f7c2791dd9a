/*
 * Holds the booking API's base path and the route suffixes for each booking operation as
 * compile-time constants.
 */
package com.seldaro.core.feature.booking.event

object BookingEvent {
    /**
     * Each suffix below starts with a slash, so it can be appended directly to this base.
     */
    const val api = "/api/booking"

    const val create = "/create"
    const val retrieve = "/retrieve"
    const val retrieveAll = "/retrieve_all"
    const val update = "/update"
    const val cancel = "/cancel"
    const val delete = "/delete"
    const val confirm = "/confirm"
    const val startService = "/start_service"
    const val complete = "/complete"
    const val availableSlots = "/available_slots"
    const val providerSlots = "/provider_slots"
    const val reschedule = "/reschedule"
}
