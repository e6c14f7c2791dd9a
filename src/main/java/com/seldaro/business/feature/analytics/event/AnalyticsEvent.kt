/*
 * String constants for the analytics API path and its retrieve action; the class cannot be
 * instantiated.
 */
package com.seldaro.business.feature.analytics.event

class AnalyticsEvent private constructor() {
    companion object {
        const val API      = "/api/analytics/"
        const val RETRIEVE = "retrieve"
    }
}
