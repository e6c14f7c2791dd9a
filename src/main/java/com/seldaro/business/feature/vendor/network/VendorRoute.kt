/*
 * Holds vendor endpoint path strings: one base path under /api/gathering and five slash-prefixed
 * action segments.
 */
package com.seldaro.business.feature.vendor.network

object VendorRoute {
    const val api = "/api/gathering/vendor"
    const val byGathering = "/gathering"
    const val create = "/create"
    const val update = "/update"
    const val delete = "/delete"
    const val retrieve = "/retrieve"
}
