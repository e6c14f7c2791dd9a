/*
 * Builds every app navigation route as a compile-time string constant by prefixing the shared
 * root. For example, feed becomes "friendly/feed". Detail, create and edit routes nest under their
 * parent's path, so eventDetail is "friendly/events/detail".
 */
package com.seldaro.communication.seldaro.navigation.route

/** Typed route paths. */
class SeldaroAppNavRoute private constructor() {
    companion object {
        /**
         * The trailing slash lets each route append its segment directly, and changing it alters
         * every route below.
         */
        const val root = "friendly/"
        const val feed = "${root}feed"
        const val events = "${root}events"
        const val tasks = "${root}tasks"
        const val profile = "${root}profile"
        const val eventDetail = "${root}events/detail"
        const val taskDetail = "${root}tasks/detail"
        const val createPost    = "${root}feed/create"
        const val createTask    = "${root}tasks/create"
        const val createEvent   = "${root}events/create"
        const val eventCalendar = "${root}events/calendar"
        const val editProfile   = "${root}profile/edit"
        const val chats         = "${root}chats"
        const val contacts      = "${root}contacts"
        const val nearby        = "${root}nearby"
        /**
         * The path segment is "work" rather than the constant's name, and jobDetail and jobPost
         * nest under it.
         */
        const val findWork      = "${root}work"
        const val meet          = "${root}meet"
        const val jobDetail     = "${root}work/detail"
        const val jobPost       = "${root}work/post"
        const val more          = "${root}more"
        const val meetupFilter  = "${root}meetup/filter"
    }
}
