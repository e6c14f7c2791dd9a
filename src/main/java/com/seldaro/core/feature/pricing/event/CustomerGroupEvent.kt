/*
 * Defines the customer group pricing base path and four operation names as constants.
 */
package com.seldaro.core.feature.pricing.event

object CustomerGroupEvent {
    const val CREATE = "CREATE"
    const val DELETE = "DELETE"
    const val RETRIEVE = "RETRIEVE"
    const val UPDATE = "UPDATE"
    const val api = "/api/pricing/customer-group/"
}
