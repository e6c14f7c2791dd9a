package com.seldaro.core.feature.gathering.network

/** API route constants for live update endpoints. */
internal object LiveUpdateRoute {
    /**
     * Segments start with a slash, so api + active gives "/api/live/active".
     */
    const val api = "/api/live"
    const val active = "/active"
    const val byGathering = "/gathering"
    const val broadcast = "/broadcast"
    const val delete = "/delete"
}
