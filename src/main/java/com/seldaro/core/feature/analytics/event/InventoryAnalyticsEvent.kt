package com.seldaro.core.feature.analytics.event

object InventoryAnalyticsEvent {
    
    // this is api endpoint
    const val api = "/api/analytics/inventory/"
    
    // Additional inventory analytics endpoints
    const val TURNOVER = "turnover"
    /**
     * Multi-word values use hyphens here, not camelCase like AnalyticsEvent's topSellers.
     */
    const val CATEGORY_PERFORMANCE = "category-performance"
    const val VALUATION = "valuation"
    const val PROFIT_MARGIN = "profit-margin"
}
