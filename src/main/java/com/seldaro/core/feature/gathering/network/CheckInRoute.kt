/*
 * Holds check-in path constants; each sub-path begins with a slash and omits the api prefix.
 */
package com.seldaro.core.feature.gathering.network

/** /api/checkin — gathering check-in endpoints */
object CheckInRoute {
    const val api    = "/api/checkin"
    const val scan   = "/scan"
    const val heads  = "/heads"
    const val stats  = "/stats"
    const val live   = "/live"
    const val manual = "/manual"
}
