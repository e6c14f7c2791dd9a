/*
 * Pricing base path and a calculate path segment, both slash-terminated.
 */
package com.seldaro.core.feature.pricing.event

object PriceCalculatorEvent {
    const val CALCULATE = "calculate/"
    const val api = "/api/pricing/"
}
