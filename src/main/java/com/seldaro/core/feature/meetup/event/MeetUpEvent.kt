/*
 * Constant strings for meetup requests: a base path and three action names.
 */
package com.seldaro.core.feature.meetup.event

object MeetUpEvent {
    const val api = "/api/meetup/"
    const val connect = "connect"
    const val retrieve = "retrieve"
    const val search = "search"
}
