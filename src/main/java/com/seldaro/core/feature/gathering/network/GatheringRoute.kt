package com.seldaro.core.feature.gathering.network

/**
 * Gathering API base path and the route suffixes used under it.
 */
object GatheringRoute {
    /**
     * Each suffix is appended to this base, e.g. /api/gathering/create.
     */
    const val api = "/api/gathering"

    const val create = "/create"
    const val update = "/update"
    const val delete = "/delete"

    // Reads
    const val retrieve = "/retrieve"
    const val stats = "/stats"
    const val bySlug = "/slug"

    // Participation
    const val join = "/join"

    // Coorganizers
    const val inviteCoOrganizer = "/coorganizers/invite"
    /**
     * Pairs with the invite route under the shared /coorganizers prefix.
     */
    const val removeCoOrganizer = "/coorganizers/remove"

    // Live preview
    const val preview = "/preview"

    // Lists
    const val myOrganizing = "/my/organizing"
    const val myAttending = "/my/attending"
}
