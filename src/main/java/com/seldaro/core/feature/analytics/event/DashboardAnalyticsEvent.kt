/*
 * Holds the dashboard analytics base path with its sales, customer and metrics endpoint names.
 */
package com.seldaro.core.feature.analytics.event

object DashboardAnalyticsEvent {
    
    // this is api endpoint
    const val api = "/api/analytics/dashboard/"
    
    const val SALES = "sales"
    const val CUSTOMER = "customer"
    const val METRICS = "metrics"
}
