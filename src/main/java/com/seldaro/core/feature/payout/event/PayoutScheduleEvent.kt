/*
 * Event-name strings for the create, retrieve, update and delete operations on payout schedules,
 * with the matching API path prefix, as compile-time constants.
 */
package com.seldaro.core.feature.payout.event

/**
 * No instances can be made; the members are reached through the companion.
 */
class PayoutScheduleEvent private constructor() {
    companion object {
        const val create = "CREATE_PAYOUT_SCHEDULE"

        const val retrieve = "RETRIEVE_PAYOUT_SCHEDULE"

        const val update = "UPDATE_PAYOUT_SCHEDULE"

        const val delete = "DELETE_PAYOUT_SCHEDULE"

        const val api = "/api/payout/schedule/"
    }
}
