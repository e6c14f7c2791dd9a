/*
 * Holds the analytics API base path and endpoint name constants; the private constructor blocks
 * creating instances, so only the companion constants are used.
 */
package com.seldaro.core.feature.analytics.event

class AnalyticsEvent private constructor() {

    companion object {

        // this is api endpoint
        const val api = "/api/analytics/"

        const val retrieve = "retrieve"
        const val customers = "customers"
        const val topSellers = "topSellers"
        const val popularHours = "popularHours"

        const val revenue = "revenue"
        const val orders = "orders"
    }
}
