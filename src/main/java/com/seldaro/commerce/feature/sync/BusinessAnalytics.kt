package com.seldaro.commerce.feature.sync

/**
 * Analytics data for a business metric.
 */
class BusinessAnalytics(
    var title: String = "",
    var value: Int = 0,
    var footer: String = ""
)
