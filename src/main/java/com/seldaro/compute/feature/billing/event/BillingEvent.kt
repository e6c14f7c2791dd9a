/*
 * Path constants for billing requests: api is a separate base path, and the other four name
 * billing endpoints.
 */
package com.seldaro.compute.feature.billing.event

object BillingEvent {
    const val api = "/api/compute"

    const val plans = "/billing/plans"
    const val checkout = "/billing/checkout"
    const val subscription = "/billing/subscription"
    const val cancel = "/billing/cancel"
}
