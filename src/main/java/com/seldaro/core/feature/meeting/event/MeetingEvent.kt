/*
 * Groups the meeting operation name strings and the meeting API path prefix in the companion
 * object of a class that cannot be instantiated.
 */
package com.seldaro.core.feature.meeting.event

class MeetingEvent private constructor() {
    companion object {

        const val create = "CREATE_MEETING"
        const val retrieve = "RETRIEVE_MEETING"
        const val update = "UPDATE_MEETING"
        const val update_IMAGE = "UPDATE_MEETING_IMAGE"
        const val delete = "DELETE_MEETING"
        const val retrieve_MEETING_BY_USER = "RETRIEVE_MEETING_BY_USER"

        const val api = "/api/meeting/"
    }
}
